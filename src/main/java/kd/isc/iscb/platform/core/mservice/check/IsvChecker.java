/*
 * Accepts any factory name ending in .ServiceFactory, which ServiceTag needs in order to cut the
 * cloud id from the prefix; other names get an invalid result.
 */
package kd.isc.iscb.platform.core.mservice.check;

import kd.bos.dataentity.resource.ResManager;

public class IsvChecker implements MserviceChecker {
	@Override
	public CheckResult check(String factoryName) {
		if (!factoryName.endsWith(".ServiceFactory")) {
			return new CheckResult(false, ResManager.loadKDString("二开微服务工厂类全路径名不合法，应以.ServiceFactory结尾，cloudId为ServiceFactory类限定前缀。", "IsvChecker_0", "isc-iscb-platform-core", new Object[0]));
		}
		return new CheckResult();
	}
}
