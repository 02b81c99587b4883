/*
 * Reports whether end-to-end tracing of business calls is on, using the cached enable_trace
 * application parameter. check yields no rows, and calcRiskInfo always sets rank NoSuggestion with
 * the parameter-page suggestion.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.util.dt.D;

public class EnableTraceCheck implements RiskHandler {


    @Override
    public List<CheckResult> check(RiskItem riskItem) {

        return new ArrayList<>();
    }

    @Override
    public String getDetailType() {
        return "showForm";
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {

        RiskInfo riskInfo = new RiskInfo();
        // The raw parameter goes through D.s before the string comparison below.
        String key = D.s(AppParameterServiceHelper.getParameterFromCache("enable_trace"));
        riskInfo.setRiskRank(RiskRank.NoSuggestion);
        riskInfo.setSuggestion("集成云应用参数：https://support.example/article/133999815570079744");
        // The match on "true" is case-sensitive; anything else, including an absent parameter, is
        // reported as off.
        if ("true".equals(key)) {
            riskInfo.setResultDesc(ResManager.loadKDString("“集成云业务调用全链路追溯”开关已启用","EnableTraceCheck_0", "isc-iscb-platform-core"));
        } else {
            riskInfo.setResultDesc(ResManager.loadKDString("“集成云业务调用全链路追溯”开关已关闭","EnableTraceCheck_1", "isc-iscb-platform-core"));

        }
        return riskInfo;
    }

}
