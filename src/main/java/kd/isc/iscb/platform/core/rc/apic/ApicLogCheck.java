/*
 * Risk handler for API call-log volume. check produces no per-record results, and calcRiskInfo
 * grades purely on totalCount against the fixed MAX threshold. getDetailType selects the showList
 * detail type.
 */
package kd.isc.iscb.platform.core.rc.apic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

/**
 * API风险检测
 * 检测API调用日志量
 */
public class ApicLogCheck implements RiskHandler {

	// 调用日志阀值，超过该值则报警
	private static final long MAX = 10_0000L;

	@Override
	public List<CheckResult> check(RiskItem riskItem) {

		// A fresh mutable list is returned on every call, so this handler contributes no result
		// rows.
		return new ArrayList<>();

	}

	@Override
	public String getDetailType() {
		return "showList";
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {

		RiskInfo riskInfo = new RiskInfo();

		// The test is strictly greater-than, with the int totalCount widened to long. 100000
		// entries stays Normal, while 100001 raises Warn.
		if (totalCount > MAX) {
			riskInfo.setRiskRank(RiskRank.Warn);
			riskInfo.setSuggestion(ResManager.loadKDString("存储日志量过多，系统无法保存最新日志，请尽快处理。日志清理：https://forum.example/article/147029", "ApicLogCheck_5", "isc-iscb-platform-core"));
			riskInfo.setResultDesc(ResManager.loadKDString("当前系统内存储执行结果大于10w条", "ApicLogCheck_0", "isc-iscb-platform-core"));
		} else {
			// At or below the threshold the suggestion is a literal slash, and the description
			// embeds the count via %s. For example, 1234 entries show 1234.
			riskInfo.setRiskRank(RiskRank.Normal);
			riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("当前存储API调用日志%s条", "ApicLogCheck_3", "isc-iscb-platform-core"), totalCount));
		}

		return riskInfo;
	}

}
