/*
 * Finds connection configurations whose flicense_info is 'no' and rates them Critical. It mirrors
 * LinkLicenseExpiredCheck except for the license value matched and its resource keys and texts.
 * check delegates to the query helper, and getViewDetailParams returns a modal-form map for the
 * license-info entity, ignoring id.
 */
package kd.isc.iscb.platform.core.rc.cn;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

/**
 * 
 *	服务授权
 *
 */
public class LinkNoLicenseCheck implements RiskHandler {
	
	/**
	 * Only the literal 'no' matches. Rows marked 'expired' are reported by LinkLicenseExpiredCheck
	 * instead.
	 */
	public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_database_link A inner join t_isc_database_link_L L on          A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='no'";

	@Override
	public List<CheckResult> check(RiskItem config) {
		List<CheckResult> result = query(sql,config);
		return result;
	}

	@Override
	public Map<String, Object> getViewDetailParams(String id) {
		// params is left empty, so the modal receives no arguments. The title key is spelled
		// "titile", the same as in LinkLicenseExpiredCheck.
		Map<String,Object> result=new HashMap<>();
		Map<String,Object> params=new HashMap<>();
		result.put("showtype","showModalForm");
		result.put("entity", "isc_license_info");
		result.put("titile",ResManager.loadKDString("集成云许可信息", "LinkNoLicenseCheck_0", "isc-iscb-platform-core"));
		result.put("params",params);
		return result;
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo in = new RiskInfo();
		// totalCount is unused. A count of 2 gives Critical with 【2】, zero gives Normal, and a
		// negative count leaves the RiskInfo blank.
		if(riskCount > 0) {
			in.setRiskRank(RiskRank.Critical);
			in.setSuggestion(ResManager.loadKDString("连接配置列表出现许可信息“许可不足”分析详解：https://community.example/article/183438"
					,"LinkNoLicenseCheck_5", "isc-iscb-platform-core"));
			in.setResultDesc(String.format(ResManager.loadKDString("许可不足的连接配置 【%s】", "LinkNoLicenseCheck_4", "isc-iscb-platform-core"), riskCount));
		}
		else if(riskCount == 0) {
			in.setRiskRank(RiskRank.Normal);
			in.setSuggestion("/");
			in.setResultDesc(ResManager.loadKDString("无许可不足的连接配置", "LinkNoLicenseCheck_2", "isc-iscb-platform-core"));
		}
		return in;
	}
}
