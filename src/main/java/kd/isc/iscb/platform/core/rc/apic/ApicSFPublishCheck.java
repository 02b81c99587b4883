/*
 * Lists enabled service-flow APIs whose fnot_publish flag is '0', through the inherited query
 * helper. The detail view uses isc_apic_by_sf. calcRiskInfo reports the caller's total and risk
 * counts without ranking them.
 */
package kd.isc.iscb.platform.core.rc.apic;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class ApicSFPublishCheck implements RiskHandler {
    /**
     * Only the fnot_publish condition differs from the authorization and trace checks on the same
     * two tables. Rows lacking a zh_CN name row are excluded.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_sf A inner join t_iscb_apic_by_sf_L L on A.fid=L.fid   where L.flocaleid='zh_CN' and A.fnot_publish='0' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String para) {
        return Util.getViewDetailParams("showView", "isc_apic_by_sf");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalNum, int riskNum) {
        RiskInfo riskInfo = new RiskInfo();
        // An empty total returns a blank RiskInfo. Otherwise the rank stays NoSuggestion even when
        // riskNum equals totalNum.
        if (totalNum != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(ResManager.loadKDString("服务流程转API介绍：https://help.example/school/121558918710471168", "ApicSFPublishCheck_4", "isc-iscb-platform-core"));
            // The arguments are positional, so totalNum 8 and riskNum 3 give 【8】 then 【3】.
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("服务流程转API总数【%1$s】，已发布开放平台数【%2$s】", "ApicSFPublishCheck_2", "isc-iscb-platform-core"), totalNum, riskNum));
        }
        return riskInfo;
    }
}
