/*
 * Grades how many data copy schemes have the record-log flag frecord_oid_log set to '1', listing
 * each with its zh_CN name. check hands this SQL and the risk item to the inherited query method.
 * calcRiskInfo turns riskCount and total into a rank, a suggestion and a description. Detail views
 * are routed to isc_data_copy.
 */
package kd.isc.iscb.platform.core.rc.datacopy;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class DataCopyLogOnOffCheck implements RiskHandler {

	/**
	 * Inner join on the _L table with flocaleid='zh_CN', so a scheme that has no Chinese name row
	 * is not counted.
	 */
	private static final String sql = 
			"select A.fid,A.fnumber,L.fname,A.frecord_oid_log "
			+ "from t_iscb_data_copy A inner join  t_iscb_data_copy_L L "
			+ "on A.fid=L.fid  where L.flocaleid='zh_CN' and A.frecord_oid_log='1'";

	@Override
	public List<CheckResult> check(RiskItem id) {
		return query(sql, id);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String value) {
		return Util.getViewDetailParams("showView", "isc_data_copy");
	}

	@Override
	public RiskInfo calcRiskInfo(int total, int riskCount) {
		RiskInfo info = new RiskInfo();
		if (riskCount > 0) {
			info.setSuggestion(ResManager.loadKDString("记录单据集成日志的方案数过多，可能导致系统性能问题。请合理设置开关。单据集成日志介绍：https://forum.example/article/147745", "DataCopyLogOnOffCheck_5", "isc-iscb-platform-core"));
			// 设置占比是否过高
			int per = (int) (riskCount * 1.0 / total * 100);
			// per is a truncated percentage: 60 of 100 gives Warn, 20 of 100 gives Recommend, and
			// 5 of 100 gives Normal with the suggestion reset to "/". A total of 0 with a positive
			// count divides to infinity, which the int cast makes Integer.MAX_VALUE, so Warn.
			if (per > 50) {
				info.setRiskRank(RiskRank.Warn);
			}else if (per > 10) {
				info.setRiskRank(RiskRank.Recommend);
			}else {
				info.setRiskRank(RiskRank.Normal);
				info.setSuggestion("/");
			}
			info.setResultDesc(
					String.format(ResManager.loadKDString("数据集成方案总数【%1$s】，其中开启“记录单据集成日志开关”方案数【%2$s】",
							"DataCopyLogOnOffCheck_4", "isc-iscb-platform-core"), total, riskCount));
		} else if (riskCount == 0) {
			info.setRiskRank(RiskRank.Normal);
			info.setSuggestion("/");
			info.setResultDesc(ResManager.loadKDString("开启“记录单据集成日志开关”方案数【0】",
					"DataCopyLogOnOffCheck_2", "isc-iscb-platform-core"));
		}
		// A negative riskCount matches neither branch, and the RiskInfo comes back with nothing
		// set.
		return info;
	}
}
