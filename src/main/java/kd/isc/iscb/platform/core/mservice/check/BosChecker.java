/*
 * Accepts only the exact platform factory name kd.bos.service.ServiceFactory and returns an
 * invalid result with a localized message for any other name.
 */
package kd.isc.iscb.platform.core.mservice.check;

import kd.bos.dataentity.resource.ResManager;

public class BosChecker implements MserviceChecker {
	@Override
	public CheckResult check(String factoryName) {
		if ("kd.bos.service.ServiceFactory".equals(factoryName)) {
			return new CheckResult();
		} else {
			return new CheckResult(false, ResManager.loadKDString("平台微服务工厂类全路径名为：kd.bos.service.ServiceFactory", "BosChecker_0", "isc-iscb-platform-core", new Object[0]));
		}
	}
}
