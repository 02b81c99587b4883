/*
 * Counterpart of TpsControlCheck that lists links whose maximum TPS column equals 0. It uses the
 * same type exclusions and the same zh_CN name join. Each of the two handlers passes the other's
 * class name to Util.getRiskCount, so their shared Normal result appears only when both counts are
 * zero.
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

public class TpsControlNullCheck implements RiskHandler {

	public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join t_isc_database_link_L L on " +
			"         A.fid=L.fid " +
			" where L.flocaleid='zh_CN' and A.fmax_tps =0 and A.fdatabase_type not in('DummyConnector','isc_hub')";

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
		if( riskCount > 0) {
			result.setRiskRank(RiskRank.Warn);
			result.setSuggestion(ResManager.loadKDString("流量控制的目的是为了降低集成云频繁调用对目标系统的不良影响，提高集成任务运行的稳定性。设置大于0表示启用流量控制，典型设置值介于10~100之间。假设某系统的峰值性能指标是300次/秒，为减少对用户操作的影响，分配给集成的容量不超过1/3，为提高集成云处理容量部署了2个集成云节点，那么流量控制应该设置[300 * (1/3) * (1/2)] = 50（次/秒）。",
					"TpsControlNullCheck_0", "isc-iscb-platform-core", new Object[0]));
			result.setResultDesc(String.format(ResManager.loadKDString("未启用流量控制（为空值）的连接配置数 【%s】", "TpsControlNullCheck_3", "isc-iscb-platform-core", new Object[0]), riskCount));
		} else if( riskCount == 0){
			// Say there are no zero-TPS links here but 4 links above 100 in the other check. This
			// result then stays unset, and the warning comes from TpsControlCheck alone.
			if( Util.getRiskCount("TpsControlCheck") ==0 ) {
				result.setRiskRank(RiskRank.Normal);
				result.setSuggestion("/");
				result.setResultDesc(ResManager.loadKDString("流量控制配置在合理区间（0-100）",
						"TpsControlNullCheck_2", "isc-iscb-platform-core", new Object[0]));
			}
		}
		return result;
	}
}
