/*
 * Risk handler that counts data-integration-scheme API records that are enabled and have
 * fnot_publish set to '0'. check passes the fixed SQL to the query method that RiskHandler
 * provides. calcRiskInfo reports the total and matched counts as an informational RiskInfo. Detail
 * views open the isc_apic_by_dc_schema form.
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
 * API风险检测
 * 检测方案转API发布平台配置
 */
public class ApicDcSchemaPublishCheck implements RiskHandler {

	/**
	 * Both flags are compared as the strings '0' and '1'. Only rows joined to a zh_CN localized
	 * row are returned, so the name comes back in that locale.
	 */
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_schema A inner join t_iscb_apic_by_dc_schema_L L "
			+ " on A.fid=L.fid " + " where L.flocaleid='zh_CN' and A.fnot_publish='0' and A.fenable='1'";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {

		// 查出所有已启用且已发布的数据
		return query(sql, riskItem);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		return Util.getViewDetailParams("showView", "isc_apic_by_dc_schema");
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {

		RiskInfo riskInfo = new RiskInfo();
		// A zero total skips every setter and returns a bare RiskInfo. Otherwise totalCount fills
		// %1$s and riskCount fills %2$s, so 8 and 3 read 【8】 and 【3】.
		if (totalCount != 0) {
			riskInfo.setRiskRank(RiskRank.NoSuggestion);
			riskInfo.setSuggestion(ResManager.loadKDString("数据集成方案转API介绍：https://docs.example/article/183684", "ApicDcSchemaPublishCheck_4", "isc-iscb-platform-core"));
			riskInfo.setResultDesc(String
					.format(ResManager.loadKDString("数据集成转API总数【%1$s】，已发布开放平台数【%2$s】", "ApicDcSchemaPublishCheck_2", "isc-iscb-platform-core"), totalCount, riskCount));
		}
		return riskInfo;
	}

}
