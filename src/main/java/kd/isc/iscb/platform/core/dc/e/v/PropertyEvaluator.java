/*
 * Reads a value from a source map by following a dot-separated path; eval ignores the transformer
 * and assembler and just performs this lookup. getValue applies get once per segment, and whenever
 * a step meets a Collection or Object[] it maps over the elements and returns an Object[], so each
 * list crossed adds one level of array nesting.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class PropertyEvaluator implements Evaluator {

	private String[] path;

	public PropertyEvaluator(String field) {
		this.path = field.split("\\.");
	}

	@Override
	public int level() {
		return path.length;
	}

	@Override
	public String toString() {
		return StringUtil.join(path, ".");
	}

	@Override
	public Object eval(DataCopyTransformer param, Map<String, Object> src, PropertyAssembler assembler) {
		Object value = getValue(src, path);
		return value;
	}

	public static Object getValue(Map<String, Object> src, String[] path) {
		Object value = src;
		for (int i = 0; i < path.length; i++) {
			value = get(value, path, i);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static Object get(Object value, String[] path, int i) {
		if (value == null) {
			return null;
		}
		if (value instanceof Map) {
			return ((Map<String, Object>) value).get(path[i]);
		} else if (value instanceof Collection) {
			Collection<Object> list = (Collection<Object>) value;
			Object[] values = new Object[list.size()];
			int index = -1;
			for (Object e : list) {
				values[++index] = get(e, path, i);
			}
			return values;
		} else if (value instanceof Object[]) {
			Object[] list = (Object[]) value;
			Object[] values = new Object[list.length];
			int index = -1;
			for (Object e : list) {
				values[++index] = get(e, path, i);
			}
			return values;
		} else {
			String text = String.format(ResManager.loadKDString(
					"源系统提供的值不支持表达式（%1$s{%2$s}）取值，源单值是：%3$s。" +
					"这个错误的原因可能是因为以下情况：" +
					"假如company（公司）是个基础资料，数据查询阶段只配置了company字段，但是字段映射的时候源字段配置了company.number，这样就无法查询company.number的值。" +
					"需要修改数据查询的字段为company.number，或者在字段映射阶段只配置company。",
					"PropertyEvaluator_2", "isc-iscb-platform-core", new Object[0]),
					StringUtil.join(path, "."), i + 1, Json.toString(value));
			throw new UnsupportedOperationException(text);
		}
	}

	@Override
	public boolean runOnSource() {
		return true;
	}

}
