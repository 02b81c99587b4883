/*
 * Counts link-failure notifications whose fstate is '0' and recommends enabling them. check
 * returns the query helper's rows, and calcRiskInfo grades any hit only as Recommend.
 * getViewDetailParams opens the isc_link_notification list instead of a single record.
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

/**
 * 
 *	连接异常通知，启用状态检测
 *
 */
public class LinkMessageStateCheck implements RiskHandler {
	
	/**
	 * There is no locale join here. The notification title is aliased as fname and the number
	 * comes from the linked connection. Because it is a left join, notifications without a
	 * matching connection are still reported, with a null fnumber.
	 */
	public static final String sql = "select A.fid,B.fnumber,A.fmsg_title as fname from t_isc_link_notification A " 
			+" left join t_isc_database_link B on A.fdblink=B.fid where A.fstate='0'"; 

	@Override
	public List<CheckResult> check(RiskItem config) {
		List<CheckResult> result = query(sql,config);
		return result;
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		return Util.getViewDetailParams("showList","isc_link_notification");
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo in = new RiskInfo();
		// For example, 4 disabled notifications give Recommend and the description 【4】. Zero gives
		// Normal, and a negative count leaves the RiskInfo blank.
		if(riskCount > 0) {
			in.setRiskRank(RiskRank.Recommend);
			in.setSuggestion(ResManager.loadKDString("连接异常通知只有在启用状态时才可生效，建议启用通知。", "LinkMessageStateCheck_3", "isc-iscb-platform-core") + "\n" +
					ResManager.loadKDString("连接异常通知配置介绍：https://community.example/article/145181908131745280", "LinkMessageStateCheck_4", "isc-iscb-platform-core"));
			in.setResultDesc(String.format(ResManager.loadKDString("未启用的连接异常通知数 【%s】",  "LinkMessageStateCheck_5", "isc-iscb-platform-core"),riskCount));
		}
		else if(riskCount == 0) {
			in.setRiskRank(RiskRank.Normal);
			in.setSuggestion("/");
			in.setResultDesc(ResManager.loadKDString("所有异常通知均已启用", "LinkMessageStateCheck_2", "isc-iscb-platform-core"));
		}
		return in;
	}
}
