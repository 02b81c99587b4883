/*
 * Rates how many execution results are stored against a fixed limit of 100000. A total above it is
 * ranked Critical and gets a localized cleanup suggestion; any other total is Normal with "/".
 * check yields a fresh empty list, so the rating rests on the total passed to calcRiskInfo.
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

public class DataCopyExecutionCheck implements RiskHandler {
	
	/**
	 * Compared with '>', so 100000 exactly is still Normal and only 100001 or more turns Critical.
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
			info.setSuggestion(ResManager.loadKDString("存储执行结果过多，系统无法保存最新执行结果，请尽快处理。日志清理：https://forum.example/article/147029", "DataCopyExecutionCheck_4", "isc-iscb-platform-core"));
		}else {
			info.setRiskRank(RiskRank.Normal);
			info.setSuggestion("/");
		}
		// Set after the branch, so the count appears, e.g. 150000, whatever the rank.
		info.setResultDesc(String.format(ResManager.loadKDString("当前系统内存储执行结果%s条", "DataCopyExecutionCheck_3", "isc-iscb-platform-core"),total));
		return info;
	}
	
	

}
