/*
 * Risk handler that counts integration-object API records that are enabled and have fnot_publish
 * equal to '0'. check hands the fixed SQL to the query method that RiskHandler provides.
 * calcRiskInfo turns the total and matched counts into an informational RiskInfo with NoSuggestion
 * rank. Details open the isc_apic_by_meta_schema form.
 */
package kd.isc.iscb.platform.core.rc.apic;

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
 * 集成对象转API发布检测
 */
public class ApicMetaPublishCheck implements RiskHandler {

	/**
	 * Both flags are compared as strings, fnot_publish '0' and fenable '1'. The inner join keeps
	 * only records that have a zh_CN name row.
	 */
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_meta_data A inner join  t_iscb_apic_by_meta_data_L L "
			+ "on A.fid=L.fid where L.flocaleid='zh_CN' and A.fnot_publish='0' and A.fenable='1'";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {

		// 查出所有已启用且已发布的数据
		return query(sql, riskItem);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		return Util.getViewDetailParams("showView", "isc_apic_by_meta_schema");
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {

		RiskInfo riskInfo = new RiskInfo();
		// When totalCount is 0, no setter runs. For totalCount 20 and riskCount 5, the description
		// shows 【20】 then 【5】.
		if (totalCount != 0) {
			riskInfo.setRiskRank(RiskRank.NoSuggestion);
			riskInfo.setSuggestion(ResManager.loadKDString("集成对象转API介绍 https://docs.example/article/183687", "ApicMetaPublishCheck_5", "isc-iscb-platform-core"));
			riskInfo.setResultDesc(String.format(ResManager.loadKDString("集成对象转API总数【%1$s】，已发布开放平台数【%2$s】", "ApicMetaPublishCheck_2", "isc-iscb-platform-core"), totalCount, riskCount));
		}
		return riskInfo;
	}

}
