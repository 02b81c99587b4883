/*
 * Finds enabled data copy triggers (fenable='1') that no message object references, listing them
 * with zh_CN names. check runs this SQL through the inherited query method. calcRiskInfo ranks any
 * positive count as Recommend. That rank comes with a two-line localized suggestion and the count
 * in the description. Detail views open isc_data_copy_trigger.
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

public class DataCopyTriggerNoMsgCheck implements RiskHandler {
	
	/**
	 * The right join keeps every message object even when no notification row matches. A trigger
	 * therefore counts as covered once any B.ftrigger names it, whether or not a notification
	 * exists.
	 */
	private static final String sql = 
			"select A.fid,A.fnumber,L.fname from t_isc_data_copy_trigger A inner join t_isc_data_copy_trigger_L L on "
			+ "         A.fid=L.fid  where L.flocaleid='zh_CN' and A.fenable='1' and A.fid NOT IN ( "
			+ "             select B.ftrigger  from t_isc_msg_notification C right join t_isc_msg_object B on C.fid=B.fid)";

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
			info.setRiskRank(RiskRank.Recommend);
			info.setSuggestion(ResManager.loadKDString("建议配置并启用集成通知，可实现对系统启动方案运行情况的监控，即一旦方案运行成功/失败，用户可以得到通知。", "DataCopyTriggerNoMsgCheck_4", "isc-iscb-platform-core")
					+"\n"+ResManager.loadKDString("数据集成通知：https://forum.example/article/182184", "DataCopyTriggerNoMsgCheck_5", "isc-iscb-platform-core"));
			info.setResultDesc(String.format(ResManager.loadKDString("未配置数据集成通知的启用状态下启动方案数量【%s】", "DataCopyTriggerNoMsgCheck_6", "isc-iscb-platform-core"),riskCount));
		} else {
			// Unlike the sibling checks, this is a plain else, so zero and any negative count both
			// end up Normal.
			info.setRiskRank(RiskRank.Normal);
			info.setSuggestion("/");
			info.setResultDesc(ResManager.loadKDString("启用状态下的启动方案均配置数据集成通知", "DataCopyTriggerNoMsgCheck_3", "isc-iscb-platform-core"));
		}
		return info;
	}
}
