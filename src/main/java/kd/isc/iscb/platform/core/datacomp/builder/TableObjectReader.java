/*
 * Wraps a row reader and reports a total row count fixed at construction, passing read and close
 * straight through to the wrapped reader.
 */
package kd.isc.iscb.platform.core.datacomp.builder;

import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;

/**
 * 数据表、视图查询结果的读取器，行数由事先执行的计数查询给出
 */
public class TableObjectReader implements ObjectReader<Map<String, Object>> {

	private final ObjectReader<? extends Map<String, Object>> reader;
	private final int totalCount;

	public TableObjectReader(ObjectReader<? extends Map<String, Object>> reader, int totalCount) {
		this.reader = reader;
		this.totalCount = totalCount;
	}

	@Override
	public Map<String, Object> read() {
		return reader.read();
	}

	@Override
	public int getTotalCount() {
		// Returns the count passed in; it is not checked against the rows actually read.
		return totalCount;
	}

	@Override
	public void close() {
		reader.close();
	}
}
