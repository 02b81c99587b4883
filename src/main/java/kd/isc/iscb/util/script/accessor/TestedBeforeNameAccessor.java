/*
 * Checks that a property exists before every read or write made through the "." identifier, then
 * hands the access to Util; get and set share the same test, so a missing name fails instead of
 * being read or created.
 */
package kd.isc.iscb.util.script.accessor;

import java.util.Map;

import kd.isc.iscb.util.script.Util;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Identifier;

/**
 * 先检查名称再访问的属性访问器：以“.”登记到编译上下文后，脚本中 a.b 的读写要求 a 已有属性 b
 * （Context 包含该属性、对象有该属性），否则报错；Map 可以随时增加键，不做检查。
 */
public class TestedBeforeNameAccessor implements Identifier {

	@Override
	public String name() {
		return ".";
	}

	public Object get(Object obj, String property) {
		test(obj, property);
		return Util.getProperty(obj, property);
	}

	public void set(Object obj, String property, Object value) {
		test(obj, property);
		Util.setProperty(obj, property, value);
	}

	private static void test(Object obj, String property) {
		// A null target fails at once with a NullPointerException that names the property, before
		// any existence lookup runs.
		if (obj == null) {
			throw new NullPointerException("不能访问 null 的属性（" + property + "）。");
		}
		boolean exists;
		if (obj instanceof Map) {
			exists = true;
		} else if (obj instanceof Context) {
			exists = ((Context) obj).contains(property);
		} else {
			exists = Util.hasProperty(obj, property);
		}
		if (!exists) {
			throw new IllegalArgumentException("属性（" + property + "）不存在。");
		}
	}
}
