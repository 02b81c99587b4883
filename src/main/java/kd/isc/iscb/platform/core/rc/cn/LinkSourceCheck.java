/*
 * Lists links whose license info column is 'yes' but that no data source references. check runs
 * the SQL, getViewDetailParams opens the link view for a reported id, and calcRiskInfo builds the
 * result from the count. Link names are read from the zh_CN locale row.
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

public class LinkSourceCheck implements RiskHandler {

	/**
	 * The inner query keeps licensed links that have a zh_CN name row. The outer filter then drops
	 * every link whose id appears in t_isc_datasource.fdblink.
	 */
	public static final String sql = "select B.fid,B.fnumber,B.fname from ("
			+"select A.fid,A.fnumber,L.fname "
			+"from t_isc_database_link A inner join t_isc_database_link_L L on "
			+"         A.fid=L.fid "
			+" where L.flocaleid='zh_CN' and A.flicense_info ='yes') B where B.fid not in (select fdblink from t_isc_datasource)";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {
		return query(sql, riskItem);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		return Util.getViewDetailParams("showView", "isc_database_link", id);
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo result = new RiskInfo();
		// Both branches use NoSuggestion, so flagged links never raise the rank. Only the
		// suggestion and description change, and the count is formatted into the description.
		if( riskCount > 0) {
			result.setRiskRank(RiskRank.NoSuggestion);
			result.setSuggestion(ResManager.loadKDString("未关联数据源的连接配置可能闲置，为避免浪费许可，请检查是否需要保留连接配置。数据源管理介绍：https://docs.example/article/datasource", "LinkSourceCheck_6", "isc-iscb-platform-core", new Object[0]));
			result.setResultDesc(String.format(ResManager.loadKDString("未关联数据源并占用许可的连接配置数 【%s】", "LinkSourceCheck_4", "isc-iscb-platform-core", new Object[0]), riskCount));
		} else if(riskCount == 0){
			result.setRiskRank(RiskRank.NoSuggestion);
			result.setSuggestion(ResManager.loadKDString("数据源管理介绍：https://docs.example/article/datasource", "LinkSourceCheck_5", "isc-iscb-platform-core", new Object[0]));
			result.setResultDesc(ResManager.loadKDString("所有连接配置均关联数据源", "LinkSourceCheck_2", "isc-iscb-platform-core", new Object[0]));
		}
		return result;
	}
}
