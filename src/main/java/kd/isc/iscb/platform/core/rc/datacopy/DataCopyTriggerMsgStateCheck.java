/*
 * Finds message notifications in state '0' that have at least one message object and recommends
 * enabling them. calcRiskInfo looks only at riskCount. A positive count gives Recommend, two
 * localized lines joined by "\n", and the count in the description. Zero gives Normal. Detail
 * views open the isc_message_notification list.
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

public class DataCopyTriggerMsgStateCheck implements RiskHandler {

	/**
	 * The WHERE tests a column of C, so right-join rows without a notification drop out. distinct
	 * keeps each notification once even when several message objects reference it.
	 */
	private static final String sql = "select  distinct C.fid,C.fnumber,C.fname from t_isc_msg_notification C "
			+ "right join t_isc_msg_object B on C.fid=B.fid where C.fstate='0'";
	@Override
	public List<CheckResult> check(RiskItem id) {
		return query(sql, id);
	}

	@Override
	public Map<String, Object> getViewDetailParams(String value) {
		return Util.getViewDetailParams("showList", "isc_message_notification");
	}

	@Override
	public RiskInfo calcRiskInfo(int total, int riskCount) {
		RiskInfo info = new RiskInfo();
		if (riskCount > 0) {
			info.setRiskRank(RiskRank.Recommend);
			info.setSuggestion(ResManager.loadKDString("建议配置并启用数据集成通知，可实现对系统启动方案运行情况的监控，即一旦方案运行成功/失败，用户可以得到通知。", "DataCopyTriggerMsgStateCheck_4", "isc-iscb-platform-core")+"\n"+ResManager.loadKDString("数据集成通知：https://forum.example/article/182184", "DataCopyTriggerMsgStateCheck_5", "isc-iscb-platform-core"));
			info.setResultDesc(String.format(ResManager.loadKDString("数据集成通知未启用数量【%s】","DataCopyTriggerMsgStateCheck_6", "isc-iscb-platform-core"),riskCount));
		} else if (riskCount == 0) {
			info.setRiskRank(RiskRank.Normal);
			info.setSuggestion("/");
			info.setResultDesc(ResManager.loadKDString("所有数据集成通知均已启用", "DataCopyTriggerMsgStateCheck_3", "isc-iscb-platform-core"));
		}
		// A negative riskCount reaches neither branch and leaves every field of the RiskInfo
		// unset.
		return info;
	}
}
