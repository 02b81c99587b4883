/*
 * Puts five items into the Script registry in one call; nothing here is registered until
 * registerAll runs. Format and the tool kits are new instances on each call, while
 * TimeSpan.FUNCTION is a shared constant.
 */
package kd.isc.iscb.util.script.feature.tool;

import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.feature.tool.date.DateToolKit;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;
import kd.isc.iscb.util.script.feature.tool.string.Format;
import kd.isc.iscb.util.script.feature.tool.string.StringToolKit;
import kd.isc.iscb.util.script.misc.HttpAccess;

/**
 * 脚本内置的全局函数与工具包：$$（文本模板）、String、Date、TimeSpan、HttpAccess。
 */
public final class BuiltinFunctions {
	private BuiltinFunctions() {
	}

	public static void registerAll() {
		Script.register(new Format());
		Script.register(new StringToolKit());
		Script.register(new DateToolKit());
		Script.register(TimeSpan.FUNCTION);
		Script.register(new HttpAccess());
	}
}
