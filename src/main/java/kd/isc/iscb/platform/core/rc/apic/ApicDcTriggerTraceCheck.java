/*
 * Risk handler that counts startup-scheme API records that are enabled and have fdisable_trace
 * equal to '1'. check delegates the fixed SQL to the query method that RiskHandler provides.
 * calcRiskInfo formats the total and matched counts into an informational RiskInfo.
 * getViewDetailParams targets the isc_apic_by_dc_trigger form.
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
 * 启动方案转API追溯配置检测
 */
public class ApicDcTriggerTraceCheck implements RiskHandler {
	/**
	 * Uses the same join and zh_CN locale as the other startup-scheme checks; only the flag column
	 * differs, here fdisable_trace = '1'.
	 */
	private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_dc_trigger A inner join t_iscb_apic_by_dc_trigger_L L on A.fid=L.fid "
			+ "  where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {
		// 查出所有符合条件的已启用数据
		return query(sql, riskItem);
	}
	
	@Override
	public Map<String,Object> getViewDetailParams(String id) {
		return Util.getViewDetailParams("showView", "isc_apic_by_dc_trigger");
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo riskInfo = new RiskInfo();
		// Zero total means no rank, suggestion or description is set. For totalCount 9 and
		// riskCount 2, the description reads 【9】 and 【2】.
		if(totalCount !=0) {
			riskInfo.setRiskRank(RiskRank.NoSuggestion);
			riskInfo.setSuggestion(ResManager.loadKDString("业务调用追溯：https://docs.example/article/236796580437540608", "ApicDcTriggerTraceCheck_4", "isc-iscb-platform-core"));
			riskInfo.setResultDesc(String.format(ResManager.loadKDString("启动方案转API总数【%1$s】，追溯按钮已开启数【%2$s】", "ApicDcTriggerTraceCheck_5", "isc-iscb-platform-core"), totalCount, riskCount));
		}
		return riskInfo;
	}
}
