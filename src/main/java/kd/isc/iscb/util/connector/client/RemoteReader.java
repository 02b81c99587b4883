/*
 * Streams the rows of a remote result held under an id, fetching one batch per GetResult call and
 * handing out its rows one at a time. After an empty batch, or once close is called, read returns
 * null, and RemoveResult is sent only the first time close runs.
 */
package kd.isc.iscb.util.connector.client;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;

/**
 * 分批读取远程查询结果：GetResult 每次返回一批行，空批表示读完；关闭时 RemoveResult 释放远程结果
 */
final class RemoteReader implements ObjectReader<Map<String, Object>> {

	private final RemoteContext ctx;
	private final String id;
	private final int totalCount;
	private List<Map<String, Object>> batch;
	private int index;
	private boolean finished;
	private boolean closed;

	RemoteReader(RemoteContext ctx, String id, Object totalCount) {
		this.ctx = ctx;
		this.id = id;
		// A missing or non-numeric total_count becomes -1.
		this.totalCount = totalCount instanceof Number ? ((Number) totalCount).intValue() : -1;
	}

	@Override
	public Map<String, Object> read() {
		if (finished || closed) {
			return null;
		}
		// A new batch is fetched only when none is loaded yet or every row of the current one has
		// been returned.
		if (batch == null || index >= batch.size()) {
			batch = RemoteSystem.list(RemoteSystem.call(ctx, "GetResult", "id", id));
			index = 0;
			// An empty batch marks the end and releases the remote result right away, so a caller
			// that reads to the end need not close the reader.
			if (batch.isEmpty()) {
				finished = true;
				close();
				return null;
			}
		}
		return batch.get(index++);
	}

	@Override
	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public void close() {
		// Because of the closed flag, a later close after an automatic close does not send
		// RemoveResult a second time.
		if (!closed) {
			closed = true;
			RemoteSystem.call(ctx, "RemoveResult", "id", id);
		}
	}
}
