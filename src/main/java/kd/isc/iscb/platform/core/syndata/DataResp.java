/*
 * Immutable pair of a row count and a reader over those rows, so the total is known without
 * reading through the rows.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;

/**
 * 参照数据查询结果：数据行数及读取器
 */
public class DataResp<T extends Map<String, Object>> {

	private final long count;
	private final ObjectReader<T> reader;

	public DataResp(long count, ObjectReader<T> reader) {
		this.count = count;
		this.reader = reader;
	}

	public long getCount() {
		return count;
	}

	public ObjectReader<T> getReader() {
		return reader;
	}
}
