/*
 * Lists the database links that have no row in the link notification table. check runs the query,
 * getViewDetailParams opens a reported link, and calcRiskInfo turns the flagged count into a rank,
 * suggestion and description. Links of type self, isc_hub and DummyConnector are skipped.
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

public class LinkNoMessageCheck implements RiskHandler {

	/**
	 * Each row holds the id, number and zh_CN name of a link. Because of the inner join, a link
	 * with no zh_CN name row is never reported.
	 */
	public static final String sql = "select B.fid,B.fnumber,L.fname " +
			"from (select A.fid,A.fnumber,A.fdatabase_type from t_isc_database_link A where A.fid not in( "
			+"   select fdblink from t_isc_link_notification)) B "
			+"    inner join t_isc_database_link_L L on B.fid=L.fid "
			+ " where L.flocaleid='zh_CN' and B.fdatabase_type not in('self','isc_hub','DummyConnector')";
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
		// A riskCount of 3 gives Warn with 3 in the description, and 0 gives Normal. A negative
		// count matches neither branch, so the RiskInfo comes back with nothing set.
		if( riskCount > 0) {
			result.setRiskRank(RiskRank.Warn);
			result.setSuggestion(ResManager.loadKDString("建议为所有连接配置异常通知，以便在连接处于异常状态时能及时通知相关人员。连接异常通知配置介绍：https://community.example/article/link-notification", "LinkNoMessageCheck_2", "isc-iscb-platform-core", new Object[0]));
			result.setResultDesc(String.format(ResManager.loadKDString("未配置异常通知的连接配置数 【%s】", "LinkNoMessageCheck_3", "isc-iscb-platform-core", new Object[0]), riskCount));
		} else if(riskCount == 0){
			result.setRiskRank(RiskRank.Normal);
			result.setSuggestion("/");
			result.setResultDesc(ResManager.loadKDString("所有连接配置均已配置异常通知", "LinkNoMessageCheck_1", "isc-iscb-platform-core", new Object[0]));
		}
		return result;
	}
}
