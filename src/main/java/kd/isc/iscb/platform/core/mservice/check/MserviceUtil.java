/*
 * Validates a factory class name by dispatching on service type to a checker from a fixed
 * registry.
 */
package kd.isc.iscb.platform.core.mservice.check;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class MserviceUtil {
	/**
	 * isc and biz share the same rule. An unknown type does not give an invalid CheckResult;
	 * getChecker throws IllegalArgumentException instead.
	 */
	private static Map<String, MserviceChecker> checkerMap = new HashMap<>();

	static {
		checkerMap.put("isv", new IsvChecker());
		checkerMap.put("isc", new BizChecker());
		checkerMap.put("biz", new BizChecker());
		checkerMap.put("bos", new BosChecker());
	}

	private static MserviceChecker getChecker(String serviceType) {
		MserviceChecker mserviceChecker = checkerMap.get(serviceType);
		if (mserviceChecker != null) {
			return mserviceChecker;
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("不支持的微服务类型：%s", "MserviceUtil_1", "isc-iscb-platform-core", new Object[0]), serviceType));
		}
	}

	public static CheckResult checkFactory(String serviceType, String factoryName) {
		MserviceChecker checker = getChecker(serviceType);
		return checker.check(factoryName);
	}
}
