/*
 * Health-check risk handler that lists enabled data copy triggers whose disable-trace flag is set,
 * reporting each with its zh_CN name and ranking the result as no suggestion whatever the count.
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

/**
 * 开启“禁止追溯开关”的方案列表
 */
public class DataCopyTriggerOffTraceCheck implements RiskHandler {

    /**
     * Only rows with fenable='1' and fdisable_trace='1' match; the inner join drops triggers that
     * have no zh_CN name row.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname" +
            " from t_isc_data_copy_trigger A" +
            " inner join  t_isc_data_copy_trigger_L L on " +
            "  A.fid=L.fid" +
            "  where L.flocaleid='zh_CN' and A.fdisable_trace='1' and A.fenable='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        return Util.getViewDetailParams("showView", "isc_data_copy_trigger");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // The rank is NoSuggestion for every count, including zero.
        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        riskInfo.setSuggestion(ResManager.loadKDString("业务调用追溯：https://kb.example/article/236796580437540608", "DataCopyTriggerOffTraceCheck_1", "isc-iscb-platform-core"));
        // riskCount only fills the %s placeholder, e.g. 2 yields 【2】 in the description;
        // totalCount is not read.
        riskInfo.setResultDesc(String.format(ResManager.loadKDString("开启“禁止追溯开关”的启动方案数 【%s】", "DataCopyTriggerOffTraceCheck_2", "isc-iscb-platform-core"), riskCount));

        return riskInfo;
    }
}
