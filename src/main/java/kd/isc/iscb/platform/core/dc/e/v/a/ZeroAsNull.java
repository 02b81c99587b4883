/*
 * Accepts a null left by value conversion only when the matching source property held zero, and
 * fails otherwise. Entry rows are handled by walking the dotted property path into the source's
 * row lists. Because it runs after value conversion, it sees the converted value next to the raw
 * source value.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 将0转为null
 * 
 */
public class ZeroAsNull implements Aggregation {

	private String property;

	public ZeroAsNull(String property) {
		this.property = property;
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		return innerCalc(property, value, src);
	}

	@SuppressWarnings("unchecked")
	private Object innerCalc(String property, Object value, Map<String, Object> src) {
		// An array stands for entry rows. With property "entry.qty", src.get("entry") must be a
		// List whose i-th Map is the source row for values[i], and each row is checked again with
		// "qty".
		if (value instanceof Object[]) {// 处理分录
			Object[] values = (Object[]) value;
			int index = property.indexOf('.');
			if (index < 0) {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("属性%s层级不对，应含.标识符", "ZeroAsNull_8", "isc-iscb-platform-core"), property));
			}
			Object srcList = src.get(property.substring(0, index));
			if (srcList == null) {
				return null;
			}
			if (!(srcList instanceof List)) {
				throw new IllegalArgumentException(String.format(ResManager.loadKDString("源单属性%s不是分录列表", "ZeroAsNull_9", "isc-iscb-platform-core"), property));
			}
			for (int i = 0; i < values.length; i++) {
				// Rows are rewritten in place in the given array, and the source list is read at
				// the same position as each array slot.
				values[i] = innerCalc(property.substring(index + 1), values[i], (Map<String, Object>) ((List<?>) srcList).get(i));
			}
			return value;
		} else if (value instanceof Map) {
			throw new UnsupportedOperationException(ResManager.loadKDString("不支持Map类型的zero_as_null运算", "ZeroAsNull_4", "isc-iscb-platform-core"));
		}
		// A plain value is compared with the source property of the same name.
		return parseZeroAsNull(value, src.get(property));
	}

	private Object parseZeroAsNull(Object value, Object srcValue) {
		if (value != null) {
			// A non-null converted value passes through unchanged.
			return value;
		}
		// Only a source value whose text is exactly "0" allows null; a source value of "0.0", or a
		// null one, raises the error.
		if (srcValue == null || !String.valueOf(0).equals(srcValue.toString())) {
			throw new IscBizException(String.format(ResManager.loadKDString("源对象属性%1$s未能成功转换为目标值，其属性值为%2$s而不是0，zero_as_null运算无法转为null.", "ZeroAsNull_10", "isc-iscb-platform-core"), property, srcValue));
		}
		return null;
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}
}
