/*
 * Decides whether the tenant is short of integration licenses. calcRiskInfo refreshes the license
 * cache, then walks every account and every group category within it, summing the connections
 * counted as running without a license. That total and the tenant's unused license count decide
 * whether a Critical result is filled in. check returns no rows, so the outcome comes only from
 * the license data.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.GroupCategory;
import kd.isc.iscb.platform.core.license.n.GroupInfo;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;

public class LicenseInfoCheck implements RiskHandler {
    @Override
    public List<CheckResult> check(RiskItem riskItem) {
        return new ArrayList<>();
    }

    @Override
    public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
        RiskInfo riskInfo = new RiskInfo();
        int withoutNum = 0;
        // Refreshing first means the tenant info read next is taken after the cache reload.
        IscLicenseUtil.refreshCache();
        TenantInfo tenantInfo = IscLicenseUtil.getTenantLicenseInfo();
        Map<String, AccountInfo> accounts = tenantInfo.getAccounts();
        for (AccountInfo licenseInfo : accounts.values()) {
            Map<GroupCategory, GroupInfo> groups = licenseInfo.getGroups();
            // Counts add across all accounts: one account with groups of 2 and 0 plus another with
            // 1 gives withoutNum 3.
            for (Map.Entry<GroupCategory, GroupInfo> entry : groups.entrySet()) {
                GroupInfo value = entry.getValue();
                withoutNum += value.getWithoutLicenseConnectionCount();
            }
        }
        // Both conditions must hold. With withoutNum 3 and 5 unused licenses the result is
        // Critical. With no unlicensed connections, or no unused licenses, the RiskInfo is
        // returned with no rank, suggestion or description set.
        if (withoutNum!=0&&tenantInfo.getUnusedLicenseCount()>0) {
            riskInfo.setRiskRank(RiskRank.Critical);
            riskInfo.setSuggestion(ResManager.loadKDString("当前购买的许可已被全部占用，许可不足可能导致对应连接配置/消息队列的相关集成资源无法正常运行，请及时购买许可。",
                    "LicenseInfoCheck_4", "isc-iscb-platform-core")+'\n'+
                    ResManager.loadKDString("集成云许可信息介绍","LicenseInfoCheck_5", "isc-iscb-platform-core")+'\n'+"https://community.example/article/183766" +'\n'+
                    ResManager.loadKDString("集成服务云许可改造","LicenseInfoCheck_6", "isc-iscb-platform-core")+'\n'+"https://community.example/article/71266334663066112");
            riskInfo.setResultDesc(ResManager.loadKDString("当前许可不足","LicenseInfoCheck_3", "isc-iscb-platform-core"));
        }
        return riskInfo;
    }

    @Override
    public String getDetailType() {
        return "showForm";
    }
}
