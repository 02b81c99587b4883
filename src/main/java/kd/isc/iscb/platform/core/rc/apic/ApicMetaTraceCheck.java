/*
 * Flags enabled meta-data API definitions by running a fixed SQL through the inherited query
 * helper. The detail view opens the isc_apic_by_meta_schema form. calcRiskInfo turns the caller's
 * two counts into an unranked suggestion and a summary.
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

public class ApicMetaTraceCheck implements RiskHandler {

    /**
     * Returns id, number and zh_CN name of rows with fdisable_trace '1' and fenable '1'. The inner
     * join drops rows that have no zh_CN name row.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_apic_by_meta_data A inner join  t_iscb_apic_by_meta_data_L L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String param) {
        return Util.getViewDetailParams("showView", "isc_apic_by_meta_schema");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalNum, int riskNum) {
        RiskInfo riskInfo = new RiskInfo();
        // With totalNum 0 nothing is set on the returned RiskInfo. Otherwise the rank is
        // NoSuggestion whatever riskNum is.
        if (totalNum != 0) {
            riskInfo.setRiskRank(RiskRank.NoSuggestion);
            riskInfo.setSuggestion(ResManager.loadKDString("业务调用追溯：https://help.example/article/236796580437540608", "ApicMetaTraceCheck_3", "isc-iscb-platform-core"));
            // totalNum fills %1$s and riskNum fills %2$s, so 12 and 5 print as 【12】 then 【5】.
            riskInfo.setResultDesc(String.format(ResManager.loadKDString("集成对象转API总数【%1$s】，追溯按钮已开启数【%2$s】", "ApicMetaTraceCheck_2", "isc-iscb-platform-core"), totalNum, riskNum));
        }
        return riskInfo;
    }
}
