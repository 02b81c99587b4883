/*
 * Rates how many execution log entries are stored, using the total the caller passes to
 * calcRiskInfo. Totals above MAX are ranked Critical and get a localized cleanup suggestion. Any
 * other total is ranked Normal, with "/" as the suggestion. check returns an empty list each time,
 * so this handler contributes no rows of its own.
 */
package kd.isc.iscb.platform.core.rc.datacopy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

public class DataCopyExecLogCheck implements RiskHandler {
	
	/**
	 * Strict bound: a total of exactly 100000 stays Normal and 100001 is Critical; the int total
	 * is widened to long for the comparison.
	 */
	private static final long MAX = 100000;
	@Override
	public List<CheckResult> check(RiskItem id) {
		return new ArrayList<CheckResult>();
	}

	@Override
	public String getDetailType() {
		return "showList";
	}

	@Override
	public RiskInfo calcRiskInfo(int total, int riskCount) {
		RiskInfo info = new RiskInfo();
		if( total>MAX) {
			info.setRiskRank(RiskRank.Critical);
			info.setSuggestion(ResManager.loadKDString("存储日志量过多，系统无法保存最新日志，请尽快处理。日志清理：https://forum.example/article/147029", "DataCopyExecLogCheck_4", "isc-iscb-platform-core"));
		}else {
			info.setRiskRank(RiskRank.Normal);
			info.setSuggestion("/");
		}
		// Both branches reach this line, so the description always carries the raw count, e.g.
		// 120000.
		info.setResultDesc(String.format(ResManager.loadKDString("当前系统内存储执行日志%s条", "DataCopyExecLogCheck_3", "isc-iscb-platform-core"),total));
		return info;
	}
}
