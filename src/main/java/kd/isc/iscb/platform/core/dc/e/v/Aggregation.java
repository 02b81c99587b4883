/*
 * Contract for aggregation steps in a field mapping. calc turns a value, possibly an array of
 * entry values, into the mapped result. runAt places the step relative to value conversion, and
 * acceptNull decides whether null values reach it.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

/**
 * 字段映射的聚合运算（求和、计数、取第几行、类型转换……）
 */
public interface Aggregation {

	/**
	 * 聚合运算相对于值转换规则的执行时机
	 */
	enum RunAt {
		/** 在值转换之前执行 */
		BEFORE_VALUE_CONVERT(0),
		/** 在值转换之后执行 */
		AFTER_VALUE_CONVERT(1),
		/** 不能与值转换规则一起使用 */
		WITHOUT_VALUE_CONVER(3);

		private final int value;

		RunAt(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * 多个聚合运算组合时按位或得到的值还原为执行时机
		 */
		public static RunAt valueOf(int value) {
			// Bits rank the timings: 0 | 1 gives 1, which is AFTER_VALUE_CONVERT. Any value
			// containing bit 2, such as 3 from WITHOUT_VALUE_CONVER, wins over both.
			if ((value & 2) != 0) {
				return WITHOUT_VALUE_CONVER;
			}
			if ((value & 1) != 0) {
				return AFTER_VALUE_CONVERT;
			}
			return BEFORE_VALUE_CONVERT;
		}
	}

	Object calc(Object value, Map<String, Object> src);

	RunAt runAt();

	/**
	 * 源值为 null 时是否仍然执行
	 */
	default boolean acceptNull() {
		return false;
	}
}
