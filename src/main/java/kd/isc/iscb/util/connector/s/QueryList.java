/*
 * Caps the estimated size of a query result kept in memory, reading the limit from a system
 * property on every check.
 */
package kd.isc.iscb.util.connector.s;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 查询结果放入内存（流程变量等）时的大小上限，由 JVM 系统参数 ISC_QUERY_MAX_SIZE（字符数）设置。
 */
public final class QueryList {

	private static final int DEFAULT_MAX_SIZE = 16 * 1024 * 1024;

	private QueryList() {
	}

	public static int getResultSetMaxSize() {
		// The property is read on each call, so a change to it applies to the next check.
		String s = System.getProperty("ISC_QUERY_MAX_SIZE");
		if (s != null) {
			try {
				int size = Integer.parseInt(s.trim());
				// Zero, negative and unparseable values fall back to the default of 16,777,216
				// characters.
				if (size > 0) {
					return size;
				}
			} catch (NumberFormatException e) {
				// 配置错误时用默认值
			}
		}
		return DEFAULT_MAX_SIZE;
	}

	/**
	 * 查询结果估算大小超过上限时报错
	 */
	public static void checkTotalBytes(Object result) {
		int threshold = getResultSetMaxSize();
		long size = DbUtil.getObjectSize(result);
		// The long size estimate is compared with the int limit, and a result exactly at the limit
		// passes.
		if (size > threshold) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"查询结果的大小（%1$s）超过了上限“%2$s字符”。请减少查询的数据量，或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。",
					"QueryList_0", "isc-iscb-util"), size, threshold));
		}
	}
}
