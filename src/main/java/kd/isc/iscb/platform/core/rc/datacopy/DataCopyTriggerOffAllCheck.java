/*
 * Counts enabled data copy triggers whose trace_all flag is '1' and warns when that share is high.
 * check runs this SQL through the inherited query method with the risk item. calcRiskInfo never
 * ranks a positive count below Recommend. Detail views open isc_data_copy_trigger.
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

public class DataCopyTriggerOffAllCheck implements RiskHandler {

	/**
	 * Both conditions must hold: a trigger with ftrace_all='1' but fenable not '1' is ignored.
	 */
	private static final String sql = 
			"select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A inner join  t_isc_data_copy_trigger_L L "
			+ "on A.fid=L.fid  where L.flocaleid='zh_CN' and A.ftrace_all='1' and A.fenable='1'";

	@Override
	public List<CheckResult> check(RiskItem id) {
		return query(sql, id);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String value) {
		return Util.getViewDetailParams("showView", "isc_data_copy_trigger");
	}

	@Override
	public RiskInfo calcRiskInfo(int total, int riskCount) {
		RiskInfo info = new RiskInfo();
		if (riskCount > 0) {
			info.setSuggestion(ResManager.loadKDString("记录成功日志，需在启动方案选择打开保存全部日志，但不建议过多打开此开关，以免影响系统性能。请合理设置不同方案的此开关是否开启。执行日志介绍：https://forum.example/article/13935", "DataCopyTriggerOffAllCheck_2", "isc-iscb-platform-core"));
			// 设置占比是否过高
			int per = (int) (riskCount * 1.0 / total * 100);
			// There is no Normal tier here: 6 of 10 gives per 60 and Warn, and 3 of 10 gives 30
			// and Recommend. A zero total with a positive count casts infinity to
			// Integer.MAX_VALUE, so the rank is Warn.
			if (per > 50) {
				info.setRiskRank(RiskRank.Warn);
			}else {
				info.setRiskRank(RiskRank.Recommend);
			}
			// Only riskCount is formatted in, so total never appears in the description.
			info.setResultDesc(String.format(ResManager.loadKDString("开启“保存全部日志开关”的启动方案数【%s】", "DataCopyTriggerOffAllCheck_3", "isc-iscb-platform-core"),riskCount));
			
		} else if (riskCount == 0) {
			info.setRiskRank(RiskRank.Normal);
			info.setSuggestion("/");
			info.setResultDesc(ResManager.loadKDString("开启“保存全部日志开关”的启动方案数【0】", "DataCopyTriggerOffAllCheck_1", "isc-iscb-platform-core"));
		}
		// A negative riskCount matches neither branch and returns an empty RiskInfo.
		return info;
	}
}
