/*
 * Flags value-conversion API records that are enabled (fenable='1') and have fdisable_trace='1'.
 * Each record's Chinese-locale name comes from a join on the language table. check runs that SQL
 * through the inherited query helper, getViewDetailParams points the detail view at the
 * isc_apic_by_vc form, and calcRiskInfo turns the counts into an advisory-only result.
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

/**
 * 值转换规则未开启业务跟踪
 *
 */
public class ApicVCTraceCheck implements RiskHandler {

    /**
     * The join requires flocaleid='zh_CN', so a record without a zh_CN name row is never reported.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_vc A "
            + "inner join t_iscb_apic_by_vc_L  L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem config) {
        return query(sql, config);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // The id argument is not passed on, so the view opens the form rather than a particular
        // record.
        return Util.getViewDetailParams("showView", "isc_apic_by_vc");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo in = new RiskInfo();
        // When totalCount is zero nothing is set on the returned RiskInfo. Otherwise the rank is
        // always NoSuggestion whatever riskCount is, and both counts fill the description: for
        // example, 10 and 3 fill %1$s and %2$s.
        if (totalCount != 0) {
            in.setRiskRank(RiskRank.NoSuggestion);
            in.setSuggestion(ResManager.loadKDString("业务调用追溯：https://kb.example/article/236796580437540608", "ApicVCTraceCheck_3", "isc-iscb-platform-core"));
            in.setResultDesc(String.format(ResManager.loadKDString("值转换规则转API总数【%1$s】，追溯按钮已开启数【%2$s】", "ApicVCTraceCheck_2", "isc-iscb-platform-core"),
                    totalCount, riskCount));
        }
        return in;
    }

}
