/*
 * Reports data sources that have no connection configuration, meaning fdblink is 0 or NULL. check
 * runs that SQL through the inherited query helper. calcRiskInfo maps the number of rows found to
 * Warn or Normal, and getViewDetailParams opens the isc_data_source form in tab-edit mode.
 */
package kd.isc.iscb.platform.core.rc.cn;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

/**
 * 
 *	数据源无连接配置
 *
 */
public class DataSourceLinkCheck implements RiskHandler {
	
	/**
	 * Both 0 and NULL are tested because either can leave the link field unset. The zh_CN join
	 * supplies the display name, so data sources lacking that locale row are skipped.
	 */
	public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_datasource A inner join t_isc_datasource_L L on             A.fid=L.fid  where L.flocaleid='zh_CN' and (A.fdblink = 0 or A.fdblink IS NULL)";

	@Override
	public List<CheckResult> check(RiskItem config) {
		List<CheckResult> result = query(sql,config);
		return result;
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		return Util.getViewDetailParams("showTabEdit","isc_data_source");
	}
	
	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo in = new RiskInfo();
		// Only riskCount decides the outcome and totalCount plays no part. Any positive count is a
		// Warn whose description shows the count, so 2 gives 【2】. Zero is Normal with "/" as the
		// suggestion. A negative count matches neither branch and leaves the RiskInfo empty.
		if(riskCount > 0) {
			in.setRiskRank(RiskRank.Warn);
			in.setSuggestion(ResManager.loadKDString("数据源未关联连接配置将会导致集成资源无法成功获取数据，请检查数据源是否在集成对象/集成方案/服务流程等集成资源中使用，并关联有效连接配置。"
					+ "数据源介绍：https://community.example/article/13729","DataSourceLinkCheck_3", "isc-iscb-platform-core"));
			in.setResultDesc(String.format(ResManager.loadKDString("无连接配置的数据源 【%s】","DataSourceLinkCheck_2", "isc-iscb-platform-core"), riskCount));
		}
		else if(riskCount == 0) {
			in.setRiskRank(RiskRank.Normal);
			in.setSuggestion("/");
			in.setResultDesc(ResManager.loadKDString("所有数据源均已配置连接","DataSourceLinkCheck_1", "isc-iscb-platform-core"));
		}
		return in;
	}
}
