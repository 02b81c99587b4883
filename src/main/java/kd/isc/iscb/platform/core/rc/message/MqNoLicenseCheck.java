/*
 * Reports message queue servers whose license info column is 'no' as a critical risk. check sends
 * the class SQL to RiskHandler's query helper. calcRiskInfo maps the count of matching rows to a
 * rank and texts. getViewDetailParams describes a modal license-info form under the key "titile",
 * with an empty nested params map.
 */
package kd.isc.iscb.platform.core.rc.message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

public class MqNoLicenseCheck implements RiskHandler {

    /**
     * Only servers that have a zh_CN row in the localized table are selected, because that table
     * is inner-joined and filtered on the locale.
     */
    public static final String sql = " select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join t_iscb_mq_server_L L on"
            + "                 A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='no'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {

        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        Map<String, Object> p = new HashMap<String, Object>();
        Map<String, Object> params = new HashMap<String, Object>();
        p.put("showtype", "showModalForm");
        p.put("entity", "isc_license_info");
        p.put("titile", ResManager.loadKDString("集成云许可信息", "MqNoLicenseCheck_0", "isc-iscb-platform-core"));
        p.put("params", params);
        return p;
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // A count of 1 or more gives Critical with the count in the description, so 4 shows 【4】.
        // Zero gives Normal with "/" as the suggestion. A negative count sets nothing on the
        // returned RiskInfo.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion(ResManager.loadKDString("队列服务列表出现许可信息“许可不足”分析详解：https://community.example/article/183438",
                    "MqNoLicenseCheck_4", "isc-iscb-platform-core"));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("许可不足的队列服务 【%s】", "MqNoLicenseCheck_5", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("无许可不足的队列服务", "MqNoLicenseCheck_3", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
