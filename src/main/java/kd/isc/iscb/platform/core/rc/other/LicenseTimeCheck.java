/*
 * Rates the tenant license as a risk item by the whole days left until its expiry date. Fewer than
 * 90 but more than 0 gives a warning with a renewal suggestion; anything else is reported as
 * normal with the day count. check yields no rows, so calcRiskInfo decides everything, and its
 * result depends only on the license expiry and the current time.
 */
package kd.isc.iscb.platform.core.rc.other;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.RiskHandler;
import kd.isc.iscb.platform.core.rc.RiskInfo;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.RiskRank;
import kd.isc.iscb.util.dt.D;

/**
 * 有效时长不足3个月
 */
public class LicenseTimeCheck implements RiskHandler {

	@Override
	public List<CheckResult> check(RiskItem riskItem) {
		return new ArrayList<CheckResult>();
	}

	@Override
	public RiskInfo calcRiskInfo(int totalCount, int riskCount) {
		RiskInfo riskInfo = new RiskInfo();
		IscLicenseUtil.refreshCache();
		TenantInfo tenantInfo = IscLicenseUtil.getTenantLicenseInfo();
		long nowDate = D.l(new Date());
		long expiredDate =D.l(D.t(tenantInfo.getExpiredDate()));
		// 1000*3600*24 = 86,400,000 still fits in an int, and long division truncates toward zero:
		// a difference of 129,600,000 gives 1, and -43,200,000 gives 0.
		long between_days=(expiredDate-nowDate)/(1000*3600*24);
		// Both bounds are strict, so 90 days or more, and 0 or fewer (expired or under one day
		// left), fall to the normal branch.
		if (between_days < 3*30 &&between_days>0) {
			riskInfo.setRiskRank(RiskRank.Warn);
			riskInfo.setSuggestion(ResManager.loadKDString("许可失效将导致连接配置状态异常，所有集成方案无法正常运行，请及时续费。查看集成服务云许可信息：https://help.example/article/183766", "LicenseTimeCheck_8", "isc-iscb-platform-core"));
			riskInfo.setResultDesc(String.format(ResManager.loadKDString("当前许可将于%1$s过期,剩余时间不足（3）个月", "LicenseTimeCheck_6", "isc-iscb-platform-core"), tenantInfo.getExpiredDate()));
		} else {
			riskInfo.setRiskRank(RiskRank.Normal);
			riskInfo.setSuggestion("/");
			riskInfo.setResultDesc(String.format(ResManager.loadKDString("当前许可将于%1$s过期,剩余时间%2$s天","LicenseTimeCheck_7", "isc-iscb-platform-core"),tenantInfo.getExpiredDate(),between_days));
		}
		return riskInfo;
	}

	@Override
	public String getDetailType() {
		return "showForm";
	}
}
