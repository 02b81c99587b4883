/*
 * Accepts a business factory name only if it has at least five dot-separated parts and checks
 * nothing else, so a.b.c.d.e passes.
 */
package kd.isc.iscb.platform.core.mservice.check;

import kd.bos.dataentity.resource.ResManager;

public class BizChecker implements MserviceChecker {
	@Override
	public CheckResult check(String factoryName) {
		String[] splits = factoryName.split("\\.");
		if (splits.length < 5) {
			return new CheckResult(false, ResManager.loadKDString("业务微服务工厂类全路径名不合法，应为kd.s1.s2.servicehelper.ServiceFactory，s1为cloudId，s2为appId", "BizChecker_0", "isc-iscb-platform-core", new Object[0]));
		}
		return new CheckResult();
	}
}
