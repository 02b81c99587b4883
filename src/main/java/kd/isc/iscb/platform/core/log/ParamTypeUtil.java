/*
 * Supplies JDBC type lists that run parallel to the time parameters of log queries, and converts
 * time values to the millisecond form used by the event queue.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.D;

/**
 * 日志清理、查询按时间范围过滤时的参数类型及参数值
 */
public class ParamTypeUtil {

	/**
	 * 时间字段为时间戳类型的日志表：单个时间点（截止时间）或时间范围（开始、截止时间）
	 */
	public static List<Integer> normalTypes(boolean isSingle) {
		// One entry for a single cutoff, two for a from/to range.
		return isSingle ? Collections.singletonList(Types.TIMESTAMP) : Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP);
	}

	/**
	 * 事件触发日志（T_ISCB_CON_EVT_QUE）的创建时间以毫秒数保存
	 */
	public static List<Integer> evtTypes(boolean isSingle) {
		return isSingle ? Collections.singletonList(Types.BIGINT) : Arrays.asList(Types.BIGINT, Types.BIGINT);
	}

	/**
	 * 把时间范围转为事件触发日志使用的毫秒数
	 */
	public static List<Object> changeEveQue(List<Object> range) {
		List<Object> list = new ArrayList<Object>(range.size());
		for (Object time : range) {
			// Each value is passed through D.t and its getTime() is kept, preserving order and
			// size.
			list.add(D.t(time).getTime());
		}
		return list;
	}
}
