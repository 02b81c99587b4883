/*
 * Risk handler that counts data-integration-scheme API records that are enabled and require
 * authorization. check runs a fixed SQL statement through the query method that RiskHandler
 * provides. calcRiskInfo turns the total and matched counts into an informational RiskInfo.
 * getViewDetailParams points detail views at the isc_apic_by_dc_schema form.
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
 * 检测方案转API授权配置
 */
public class ApicDcSchemaAuthCheck implements RiskHandler {

	/**
	 * The inner join on the zh_CN localized row returns the name in that locale and drops any
	 * record that has no such row.
	 */
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_schema A inner join t_iscb_apic_by_dc_schema_L L "
			+ " on A.fid=L.fid " + " where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {

		// 查出所有已启用且开启授权的数据
		return query(sql, riskItem);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		return Util.getViewDetailParams("showView", "isc_apic_by_dc_schema");
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {

		RiskInfo riskInfo = new RiskInfo();
		// With a zero total, the RiskInfo comes back with no rank, suggestion or description set.
		// For totalCount 5 and riskCount 2, the description shows 【5】 then 【2】.
		if (totalCount != 0) {
			riskInfo.setRiskRank(RiskRank.NoSuggestion);
			riskInfo.setSuggestion(ResManager.loadKDString("API授权使用说明：https://docs.example/school/84328132445940480", "ApicDcSchemaAuthCheck_4", "isc-iscb-platform-core"));
			riskInfo.setResultDesc(String.format(ResManager.loadKDString("数据集成转API总数【%1$s】，授权按钮已开启数【%2$s】", "ApicDcSchemaAuthCheck_2", "isc-iscb-platform-core"), totalCount, riskCount));
		}
		return riskInfo;
	}

}
