/*
 * Health-check risk handler that lists enabled data copy triggers whose maximum thread count
 * exceeds 5, warning when any exist and reporting normal when none do.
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
 * 最大线程数大于5的启动方案列表
 */
public class DataCopyTriggerThreadCheck implements RiskHandler {

    /**
     * The bound is strict: a trigger with fthread_ubound 5 is not listed but one with 6 is, and
     * disabled triggers or those without a zh_CN name row are skipped.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname" +
            " from t_isc_data_copy_trigger A" +
            " inner join  t_isc_data_copy_trigger_L L on " +
            " A.fid=L.fid" +
            "  where L.flocaleid='zh_CN' and A.fenable='1' and A.fthread_ubound>5";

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

        // Any match makes it a warning, e.g. riskCount 3 gives rank Warn and 【3】 in the
        // description, with the advice text and its reference joined by a newline.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion(ResManager.loadKDString("无限制的增加线程并不总能加速集成过程，建议不超过5，最大允许设置32。请合理设置不同方案的线程数。",
                    "DataCopyTriggerThreadCheck_4", "isc-iscb-platform-core")
                    + '\n' + ResManager.loadKDString("启动方案最大线程数：https://forum.example/article/147033",
                    "DataCopyTriggerThreadCheck_5", "isc-iscb-platform-core"));

            riskInfo.setResultDesc(String.format(ResManager.loadKDString("启动方案最大线程数大于5的方案数 【%s】",
                            "DataCopyTriggerThreadCheck_6", "isc-iscb-platform-core"),
                    riskCount));

        } else if (riskCount == 0) {
            // Zero matches is normal with suggestion "/"; a negative count matches neither branch
            // and returns a RiskInfo with nothing set.
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("所有启动方案最大线程数均在合理范围（小于等于5）",
                    "DataCopyTriggerThreadCheck_3", "isc-iscb-platform-core"));
        }

        return riskInfo;
    }
}
