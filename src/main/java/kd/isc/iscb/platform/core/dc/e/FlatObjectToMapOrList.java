/*
 * Script function that turns one argument into plain Map, List and scalar values. call parses JSON
 * text and hands every other value to convert. convert recurses through business objects, maps,
 * collections, arrays and beans, and convertMap rebuilds each map level. New LinkedHashMap and
 * ArrayList containers are created at every level, while scalar values are passed through as they
 * are.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 flatObjectToMapOrList(对象)：把业务对象（DynamicObject）、对象集合、JSON 文本或 Java Bean
 * 逐层转换为只含 Map、List 和简单值的结构，便于脚本处理和序列化。
 */
public class FlatObjectToMapOrList implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args.length != 1) {
			throw new IscBizException(ResManager.loadKDString("flatObjectToMapOrList 只有一个参数：要转换的对象。",
					"FlatObjectToMapOrList_0", "isc-iscb-platform-core", new Object[0]));
		}
		Object value = args[0];
		// Text is parsed only when it starts with { or [ after trimming; any other string is
		// returned untrimmed, exactly as given.
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (s.startsWith("{") || s.startsWith("[")) {
				return Script.parseJson(s);
			}
			return value;
		}
		return convert(value);
	}

	/**
	 * Scalars and byte[] pass through unchanged. Other primitive arrays such as int[] are not
	 * Object[], so they fall through to the fastjson branch at the end.
	 */
	public static Object convert(Object value) {
		if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean
				|| value instanceof java.util.Date || value instanceof Character || value instanceof byte[]) {
			return value;
		}
		if (value instanceof DynamicObject) {
			// A business object is first flattened by DynamicObjectUtil.object2Map, then its
			// values are converted like any other map.
			return convertMap(DynamicObjectUtil.object2Map((DynamicObject) value));
		}
		if (value instanceof Map) {
			return convertMap((Map<?, ?>) value);
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>(((Collection<?>) value).size());
			for (Object o : (Collection<?>) value) {
				list.add(convert(o));
			}
			return list;
		}
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			List<Object> list = new ArrayList<Object>(array.length);
			for (Object o : array) {
				list.add(convert(o));
			}
			return list;
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		// Anything not handled above, such as a bean, goes through fastjson's JSON.toJSON. The
		// result is converted again, so whatever Map or List fastjson produces is rebuilt under
		// the same rules.
		return convert(JSON.toJSON(value));
	}

	private static Map<String, Object> convertMap(Map<?, ?> map) {
		Map<String, Object> result = new LinkedHashMap<String, Object>(map.size() * 2);
		for (Map.Entry<?, ?> e : map.entrySet()) {
			// Keys become text through String.valueOf, so a null key becomes "null". Keys such as
			// Integer 1 and String "1" collide, and the later entry replaces the earlier one.
			result.put(String.valueOf(e.getKey()), convert(e.getValue()));
		}
		return result;
	}

	@Override
	public String name() {
		return "flatObjectToMapOrList";
	}
}
