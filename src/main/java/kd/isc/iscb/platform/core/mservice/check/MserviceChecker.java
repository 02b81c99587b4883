package kd.isc.iscb.platform.core.mservice.check;

/**
 * Validates a factory class name for one service type; a bad name yields a CheckResult carrying
 * the message instead of throwing.
 */
public interface MserviceChecker {
	/**
	 * @param factoryName 微服务工厂类名
	 * @return 校验结果
	 */
	CheckResult check(String factoryName);
}
