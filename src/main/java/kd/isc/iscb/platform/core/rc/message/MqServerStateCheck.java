/*
 * Warns about message queue servers that are not enabled. check runs the class SQL through
 * RiskHandler's query helper. getViewDetailParams delegates to Util for a showView of the server
 * entity. calcRiskInfo turns the number of disabled servers into a Warn or Normal result.
 */
package kd.isc.iscb.platform.core.rc.message;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.platform.core.rc.Util;

public class MqServerStateCheck implements RiskHandler {

    /**
     * A row matches when fenable differs from '1'. A NULL fenable fails the SQL != test and is not
     * selected, and servers without a zh_CN name row are dropped by the inner join.
     */
    private static final String sql = "select A.fid,A.fnumber,L.fname from t_iscb_mq_server A inner join  "
            + "t_iscb_mq_server_L L on "
            + "  A.fid=L.fid  where L.flocaleid='zh_CN' and  A.fenable!='1'";

    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return query(sql, riskItem);
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        return Util.getViewDetailParams("showView", "isc_mq_server");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        // This uses a plain else, so zero and any negative count both give Normal. A positive
        // count such as 3 gives Warn and shows 【3】 in the description.
        if (riskCount > 0) {
            riskInfo.setRiskRank(RiskRank.Warn);
            riskInfo.setSuggestion(ResManager.loadKDString(
                    "队列服务未启用将导致MQ无法正常接收/发送消息，请尽快处理。 消息队列服务介绍：https://community.example/article/184335",
                    "MqServerStateCheck_4", "isc-iscb-platform-core"));
            riskInfo.setResultDesc(String.format(
                    ResManager.loadKDString("队列服务未启用数【%s】", "MqServerStateCheck_3",
                            "isc-iscb-platform-core"),
                    riskCount));
        } else {
            riskInfo.setRiskRank(RiskRank.Normal);
            riskInfo.setSuggestion("/");
            riskInfo.setResultDesc(ResManager.loadKDString("所有队列服务可用",
                    "MqServerStateCheck_1", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }

}
