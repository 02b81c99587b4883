/*
 * Flags service flows whose process instances hold oversized context data. check runs one SQL
 * query that lists each released flow having at least one instance whose fcontext_tag length
 * exceeds 20,000,000. calcRiskInfo then turns the number of such rows into a warning or a normal
 * result.
 */
package kd.isc.iscb.platform.core.rc.sf;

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
 * 服务流程实例内容大于20M
 */
public class ServiceFlowLogCheck implements RiskHandler {
	/**
	 * DISTINCT collapses many large instances of the same flow into one row, and the flocaleid
	 * filter keeps only the zh_CN name, so a flow with no name row in that locale is not listed.
	 */
	private static final String sql = "select distinct B.fnumber, B.fflow_id as fid, C.fname from t_isc_sf_proc_inst A "
			+ "right join   t_isc_service_flow_r B  on A.freleased_flow=B.fid "
			+ "left join t_isc_service_flow_r_l C on B.fid =C.fid "
			+ "where LENGTH(A.fcontext_tag) >20000000 and C.flocaleid='zh_CN'";

	@Override
	public List<CheckResult> check(RiskItem riskItem) {
		return query(sql, riskItem);
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount,int riskCount) {
		RiskInfo riskInfo = new RiskInfo();
		if (riskCount >0) {
			riskInfo.setRiskRank(RiskRank.Warn);
			riskInfo.setSuggestion(ResManager.loadKDString("服务流程实例内容大小超过20M，可能是流程变量中存放过多数据导致的，建议调整优化服务流程设计，减少在流程变量中存放不必要的内容。",
					"ServiceFlowLogCheck_0", "isc-iscb-platform-core"));
			riskInfo.setResultDesc(String.format(ResManager.loadKDString("流程实例存在大于20M的服务流程【%s】","ServiceFlowLogCheck_3", "isc-iscb-platform-core"), riskCount));
		} else {
			riskInfo.setRiskRank(RiskRank.Normal);
			riskInfo.setSuggestion("/");
			riskInfo.setResultDesc(ResManager.loadKDString("无服务流程实例大于20M","ServiceFlowLogCheck_2", "isc-iscb-platform-core"));
		}
		return riskInfo;
	}
	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		// The id argument plays no part: every row opens the same isc_service_flow view.
		return Util.getViewDetailParams("showView", "isc_service_flow");
	}
}
