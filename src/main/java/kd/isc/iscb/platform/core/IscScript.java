/*
 * Compiles script text through Script.compile, with or without a context map; the static
 * initializer calls Functions.init once at class load, which always happens before either compile
 * method can run.
 */
package kd.isc.iscb.platform.core;

import java.util.Map;

import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.script.Script;

/**
 * 集成平台的脚本编译入口：编译前确保平台的脚本函数已注册
 */
public class IscScript {

	static {
		Functions.init();
	}

	public static Script compile(String script) {
		return Script.compile(script);
	}

	public static Script compile(String script, Map<String, Object> ctx) {
		return Script.compile(script, ctx);
	}
}
