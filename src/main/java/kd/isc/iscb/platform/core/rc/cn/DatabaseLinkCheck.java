/*
 * Lists connection configurations whose fstate is 'F'. This is the same state test
 * DataSourceLinkStateCheck applies in its subquery, but here it is reported per connection instead
 * of per data source. check delegates the SQL to the inherited query helper, calcRiskInfo grades
 * any hit as Critical, and getViewDetailParams builds parameters for the isc_database_link view
 * form.
 */
package kd.isc.iscb.platform.core.rc.cn;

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
 * 连接配置状态不正常
 *
 */
public class DatabaseLinkCheck implements RiskHandler {

    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_database_link A "
            + "inner join t_isc_database_link_L L on A.fid=L.fid  where L.flocaleid='zh_CN' and A.fstate='F'";

    @Override
    public List<CheckResult> check(RiskItem config) {
        List<CheckResult> result = query(sql, config);
        return result;
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo in = new RiskInfo();
        // As in the other checks, totalCount is unused and a negative riskCount leaves every field
        // of the RiskInfo unset.
        if (riskCount > 0) {
            in.setRiskRank(RiskRank.Critical);
            // Four localized strings are joined by "\n". The third step and the help reference
            // share the single key DatabaseLinkCheck_9, so editing that key changes both.
            in.setSuggestion(
                    ResManager.loadKDString("连接配置状态异常,将导致所有相关的集成方案无法执行成功，需尽快解决。", "DatabaseLinkCheck_3", "isc-iscb-platform-core") + "\n" +
                            ResManager.loadKDString("1、请检查连接配置信息是否更新", "DatabaseLinkCheck_4", "isc-iscb-platform-core") + "\n" +
                            ResManager.loadKDString("2、请测试相关连接配置", "DatabaseLinkCheck_5", "isc-iscb-platform-core") + "\n" +
                            ResManager.loadKDString("3、请部署相关连接配置 常见连接配置问题汇总：https://kb.example/article/245557786464375296", "DatabaseLinkCheck_9", "isc-iscb-platform-core"));
            in.setResultDesc(String.format(ResManager.loadKDString("异常状态的连接配置 【%s】", "DatabaseLinkCheck_7", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            in.setRiskRank(RiskRank.Normal);
            in.setSuggestion("/");
            in.setResultDesc(ResManager.loadKDString("连接配置状态全部正常", "DatabaseLinkCheck_2", "isc-iscb-platform-core"));
        }
        return in;
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        // Unlike the data-source checks, this passes the row id to Util.getViewDetailParams
        // together with the view mode and form key.
        return Util.getViewDetailParams("showView", "isc_database_link", id);
    }
}
