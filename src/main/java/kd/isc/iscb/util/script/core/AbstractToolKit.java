/*
 * Base class for a group of native functions. Subclasses register NativeFunctions into an
 * insertion-ordered map keyed by each function's name, and a later registration under the same
 * name replaces the earlier one. The kit's own name is the simple class name with a
 * seven-character ToolKit or Toolkit suffix removed. Calling the kit itself as a function throws.
 */
package kd.isc.iscb.util.script.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

/**
 * 工具包：一组同名空间下的函数。
 * 1、作为全局对象使用：名称取类名去掉 ToolKit/Toolkit 后缀（如 DataFileToolKit 为 DataFile），脚本写 DataFile.createJob(...)；
 * 2、作为对象方法使用：isFor(obj) 为真时，脚本 obj.f(a) 调用本工具包的函数 f，参数为 [obj, a]。
 */
public abstract class AbstractToolKit implements NativeFunction {
	private final Map<String, NativeFunction> functions = new LinkedHashMap<String, NativeFunction>();

	protected void register(NativeFunction fn) {
		functions.put(fn.name(), fn);
	}

	public NativeFunction getFunction(String name) {
		return functions.get(name);
	}

	public Collection<NativeFunction> getFunctions() {
		// A read-only view of the live map, so later registrations appear in it.
		return Collections.unmodifiableCollection(functions.values());
	}

	/**
	 * 工具包的函数是否作为 obj 的方法
	 */
	public abstract boolean isFor(Object object);

	@Override
	public String name() {
		String s = getClass().getSimpleName();
		if (s.endsWith("ToolKit") || s.endsWith("Toolkit")) {
			// StringToolkit, for example, has 13 characters; removing the last 7 leaves "String".
			s = s.substring(0, s.length() - 7);
		}
		return s;
	}

	/**
	 * 工具包本身作为函数调用时的行为，默认不可调用
	 */
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		throw new IllegalStateException("工具包“" + name() + "”不能作为函数调用，请使用 " + name() + ".函数名(...)。");
	}

	@Override
	public String toString() {
		return name();
	}
}
