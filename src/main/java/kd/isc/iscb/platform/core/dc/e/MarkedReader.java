/*
 * Reader decorator: read passes each row from the wrapped reader through the filter. Rejected rows
 * are flagged with $ignored and a $reason instead of being dropped, and isIgnored lets later
 * stages recognise them. getTotalCount and close are delegated to the wrapped reader.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 带过滤条件的读取器：不满足条件的数据不丢弃，而是加上忽略标记（$ignored），以便计数和记录日志。
 */
public class MarkedReader implements ObjectReader<Map<String, Object>> {

	private static final String IGNORED = "$ignored";

	private final ObjectReader<? extends Map<String, Object>> reader;
	private final Filter filter;

	public MarkedReader(ObjectReader<? extends Map<String, Object>> reader, Filter filter) {
		this.reader = reader;
		this.filter = filter;
	}

	@Override
	public Map<String, Object> read() {
		Map<String, Object> data = reader.read();
		// A null row means the wrapped reader is exhausted; it is returned without filtering.
		if (data != null && !filter.matches(data)) {
			mark(data);
		}
		return data;
	}

	/**
	 * 给数据加上忽略标记
	 */
	public static void mark(Map<String, Object> data) {
		data.put(IGNORED, Boolean.TRUE);
		// A reason set earlier is kept; only a missing reason gets the generic filter message.
		if (data.get("$reason") == null) {
			data.put("$reason", ResManager.loadKDString("数据不满足过滤条件，故忽略。", "MarkedReader_0",
					"isc-iscb-platform-core", new Object[0]));
		}
	}

	/**
	 * 是否已加忽略标记
	 */
	public static boolean isIgnored(Map<String, Object> data) {
		// Null-safe for the row; the flag value itself is tested through D.x.
		return data != null && D.x(data.get(IGNORED));
	}

	@Override
	public int getTotalCount() {
		return reader.getTotalCount();
	}

	@Override
	public void close() {
		reader.close();
	}
}
