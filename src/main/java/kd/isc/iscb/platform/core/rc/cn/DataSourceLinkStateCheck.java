/*
 * Finds data sources whose linked connection configuration has state 'F' in t_isc_database_link,
 * using a subquery on fdblink. check returns the rows from the inherited query helper.
 * calcRiskInfo ranks any hit as Critical and builds a multi-line suggestion. getViewDetailParams
 * sends the user to the data-source tab-edit form rather than to the failing connection.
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
 * 数据源关联数据库连接状态不正常
 *
 */
public class DataSourceLinkStateCheck implements RiskHandler {

    /**
     * The subquery compares fdblink with connection fids, so a data source whose fdblink is NULL
     * never matches here. The state test itself is applied only to rows of t_isc_database_link.
     */
    public static final String sql = "select A.fid,A.fnumber,L.fname from t_isc_datasource A inner join t_isc_datasource_L L on      A.fid=L.fid  where L.flocaleid='zh_CN' and  A.fdblink  in(      select  fid  from t_isc_database_link   where  fstate='F' )";

    @Override
    public List<CheckResult> check(RiskItem config) {
        List<CheckResult> result = query(sql, config);
        return result;
    }

    @Override
    public Map<String, Object> getViewDetailParams(String id) {
        return Util.getViewDetailParams("showTabEdit", "isc_data_source");
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo in = new RiskInfo();
        // totalCount is ignored, and a negative riskCount leaves the RiskInfo with no fields set.
        if (riskCount > 0) {
            in.setRiskRank(RiskRank.Critical);
            // The suggestion joins five localized strings with "\n": a summary, then three
            // numbered steps (check, test and deploy the connection), then a help reference on its
            // own line.
            in.setSuggestion(ResManager.loadKDString("连接配置状态异常，将导致所有相关的集成方案无法执行成功，需尽快解决。", "DataSourceLinkStateCheck_5", "isc-iscb-platform-core") + "\n"
                    + ResManager.loadKDString("1、请检查连接配置信息是否更新", "DataSourceLinkStateCheck_6", "isc-iscb-platform-core") + "\n"
                    + ResManager.loadKDString("2、请测试相关链接配置", "DataSourceLinkStateCheck_7", "isc-iscb-platform-core") + "\n"
                    + ResManager.loadKDString("3、请部署相关连接配置", "DataSourceLinkStateCheck_9", "isc-iscb-platform-core") + "\n"
                    + ResManager.loadKDString("常见连接配置问题汇总：https://kb.example/article/245557786464375296", "DataSourceLinkStateCheck_10", "isc-iscb-platform-core"));
            in.setResultDesc(String.format(ResManager.loadKDString("数据源关联的连接配置状态异常 【%s】", "DataSourceLinkStateCheck_2", "isc-iscb-platform-core"), riskCount));
        } else if (riskCount == 0) {
            in.setRiskRank(RiskRank.Normal);
            in.setSuggestion("/");
            in.setResultDesc(ResManager.loadKDString("数据源关联的连接配置状态均正常", "DataSourceLinkStateCheck_1", "isc-iscb-platform-core"));
        }
        return in;
    }
}
