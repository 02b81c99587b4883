package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * 以 Java 实现的脚本函数。脚本 f(a, b) 调用 call(ctx, [a, b])；
 * 作为工具包（AbstractToolKit）的对象方法 obj.f(a, b) 调用时，args 为 [obj, a, b]。
 */
public interface NativeFunction extends Identifier {
	/**
	 * args holds the evaluated arguments; in tool-kit method calls the receiver comes first.
	 */
	Object call(ScriptContext ctx, Object[] args);
}
