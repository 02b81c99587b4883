/*
 * Flags enabled service-flow APIs that require authorization, using a fixed SQL passed to the
 * inherited query helper. The detail view opens the isc_apic_by_sf form. calcRiskInfo builds the
 * summary from the caller's counts.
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

public class ApicSFAuthCheck implements RiskHandler {
    /**
     * Selects id, number and zh_CN name where fauth_required is '1' and fenable is '1'. Rows
     * without a zh_CN name row are dropped by the inner join.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_sf A inner join t_iscb_apic_by_sf_L L on A.fid=L.fid   where L.flocaleid='zh_CN' and A.fauth_required='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String para) {
        // The parameter is unused, so every call returns the same view parameters.
        return Util.getViewDetailParams("showView", "isc_apic_by_sf");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalNum, int riskNum) {
        RiskInfo riskInfo = new RiskInfo();
        // A zero total leaves the RiskInfo empty. Any other total gets NoSuggestion, a fixed
        // suggestion and a count summary.
        if (totalNum != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(ResManager.loadKDString("API授权使用说明：https://help.example/school/84328132445940480", "ApicSFAuthCheck_3", "isc-iscb-platform-core"));
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("服务流程转API总数【%1$s】，授权按钮已开启数【%2$s】", "ApicSFAuthCheck_2", "isc-iscb-platform-core"), totalNum, riskNum));
        }
        return riskInfo;
    }
}
