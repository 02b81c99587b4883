/*
 * Holds one outgoing message body with the ID of its published-message row, and writes S or F back
 * to that row through setSuccess or setFailed. The request context is captured when the object is
 * built. A callback on a thread without a context can then restore it before touching the
 * database.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 一条待发布的消息：消息内容及其发布记录（isc_mq_data_published）的ID。
 * 发布成功或失败后回写发布记录的状态；回调可能发生在消息队列客户端的线程中。
 */
public final class PublishedMessage {
	private static final String TABLE = "t_iscb_mq_data_published";

	private final long id;
	private final byte[] data;
	private final Charset charset;
	/**
	 * Captured on the creating thread; it may be null.
	 */
	private final RequestContext ctx = RequestContext.get();

	public PublishedMessage(long id, byte[] data, Charset charset) {
		this.id = id;
		this.data = data;
		this.charset = charset;
	}

	public long getId() {
		return id;
	}

	public byte[] getData() {
		return data;
	}

	public void setSuccess() {
		Map<String, Object> state = new HashMap<>();
		state.put("fid", id);
		state.put("fstate", "S");
		// Clearing the trace columns means a success after an earlier failure leaves no old
		// failure text.
		state.put("fstack_trace", null);
		state.put("fstack_trace_tag", null);
		updateState(state);
	}

	public void setFailed(Throwable e) {
		String s = StringUtil.toString(e);
		Map<String, Object> state = new HashMap<>();
		state.put("fid", id);
		state.put("fstate", "F");
		// A 50-character trace for the short column, with the full text in the tag column.
		state.put("fstack_trace", StringUtil.trim(s, 50));
		state.put("fstack_trace_tag", s);
		updateState(state);
	}

	private void updateState(Map<String, Object> state) {
		// Restores the context only when this thread has none, leaving an existing context
		// untouched.
		if (RequestContext.get() == null && ctx != null) {
			RequestContextCreator.restoreForMQ(ctx);
		}
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			TableUtil.update(cn, SelfConnectionFactory.getTable(TABLE), state);
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
