/*
 * Reports the run environment from the isc.env system property, falling back to the ISC_ENV
 * environment variable. A blank or missing value means proc.
 */
package kd.isc.iscb.util.script.misc;

/**
 * 运行环境类型：取系统属性或环境变量 isc.env（dev、test、proc），未设置时视为生产环境（proc）。
 */
public final class SystemContext {
	private SystemContext() {
	}

	public static String getEnv() {
		String s = System.getProperty("isc.env");
		if (s == null) {
			s = System.getenv("ISC_ENV");
		}
		// The value is trimmed and lower-cased, so " DEV " counts as dev. It is read again on
		// every call, so later changes to the property take effect.
		return s == null || s.trim().isEmpty() ? "proc" : s.trim().toLowerCase();
	}

	public static boolean isDevEnv() {
		return "dev".equals(getEnv());
	}

	public static boolean isTestEnv() {
		return "test".equals(getEnv());
	}

	public static boolean isProcEnv() {
		return "proc".equals(getEnv());
	}
}
