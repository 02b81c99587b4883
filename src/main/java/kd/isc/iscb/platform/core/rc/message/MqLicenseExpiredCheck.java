/*
 * Flags message queue servers whose license info column is 'expired' as a critical risk. check
 * passes the class SQL to the query helper that RiskHandler supplies, which pairs each server with
 * its zh_CN name. calcRiskInfo then turns the number of matching rows into a rank, a suggestion
 * and a description. getViewDetailParams points the detail view at a modal license-info form.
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

public class MqLicenseExpiredCheck implements RiskHandler {

    /**
     * The columns are id, number and localized name. Because the name table is inner-joined and
     * filtered on flocaleid='zh_CN', an expired server without a zh_CN name row is not returned.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join t_iscb_mq_server_L L on "
            + "         A.fid=L.fid  where L.flocaleid='zh_CN' and A.flicense_info ='expired'";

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
        p.put("titile", ResManager.loadKDString("集成云许可信息", "MqLicenseExpiredCheck_0", "isc-iscb-platform-core"));
        p.put("params", params);
        return p;
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // Any positive count is Critical, and the count is formatted into the description, so a
        // riskCount of 2 shows 【2】. A negative count matches neither branch, and the RiskInfo
        // comes back with nothing set.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion(ResManager.loadKDString("当前许可已过有效期，为避免因此带来的问题，请尽快续期。",
                    "MqLicenseExpiredCheck_5", "isc-iscb-platform-core") + '\n'
                    + ResManager.loadKDString("查看集成服务云许可信息：https://community.example/article/183766",
                    "MqLicenseExpiredCheck_6", "isc-iscb-platform-core"));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("许可失效的队列服务 【%s】",
                    "MqLicenseExpiredCheck_7", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(
                    ResManager.loadKDString("无许可失效的队列服务", "MqLicenseExpiredCheck_4", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }
}
