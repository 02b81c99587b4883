/*
 * Supplies the current wall-clock time in milliseconds through one static call.
 */
package kd.isc.iscb.util.script;

/**
 * 脚本引擎的运行时钟。
 */
public final class LifeScriptEngine {
	private LifeScriptEngine() {
	}

	/**
	 * 当前时间（毫秒）
	 */
	public static long getNow() {
		return System.currentTimeMillis();
	}
}
