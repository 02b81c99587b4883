/*
 * Buffers rows per thread and sends them to the target connection as one batch business action,
 * either when the buffer reaches the batch size or on commit. write appends to a thread-local
 * list. flush first marks every row FAILED, then calls doBatchBizAction with the one proxy user
 * the batch shares, and copies each Response back into the row at the same position. Any failure
 * is recorded on the rows and rethrown after the buffer is cleared. rollback logs the buffered
 * rows and discards them.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

public class BizBatchWriter extends AbstractWriter {

	/**
	 * The buffer is static and thread-local, so every BizBatchWriter running on the same thread
	 * appends to the same list.
	 */
	private static final ThreadLocal<List<Map<String, Object>>> batch = new ThreadLocal<List<Map<String, Object>>>();
	private int batchSize;

	public BizBatchWriter(DataCopyConsumer param) {
		super(param);
		int batchSize = param.getBatchSize();
		// Values of 1 or less fall back to 50, and larger values are capped, e.g. 0 gives 50, 500
		// gives 500, and 50000 gives 30000.
		this.batchSize = Math.min(30000, batchSize <= 1 ? 50 : batchSize);
		param.getCounter().setBatchSize(this.batchSize);
	}

	@Override
	public void write(Map<String, Object> data) {
		List<Map<String, Object>> batch = getBatch();
		batch.add(data);
		if (batch.size() >= batchSize)
			flush();
	}

	private List<Map<String, Object>> getBatch() {
		List<Map<String, Object>> list = batch.get();
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			batch.set(list);
		}
		return list;
	}

	private void flush() {
		List<Map<String, Object>> batch = getBatch();
		if (batch.size() == 0)
			return;

		try {

			// Rows that never receive a response keep FAILED as their action.
			presetFailed();

			List<Response> responses = callBatchAction(batch);

			setResponse(batch, responses);

		} catch (Throwable e) {
			DataBatchWriter.setFailed(batch, e);
			// The finally block still clears the buffer, so a failed batch is not sent again on
			// the next flush.
			throw e;
		} finally {
			batch.clear();
		}
	}

	private List<Response> callBatchAction(List<Map<String, Object>> batch) {
		String proxy_user = getProxyUser();
		ConnectionWrapper cn = param.getTargetConnection();
		String meta = param.getTargetSchema().getString("full_name");
		Map<String, List<String>> judgeFields = param.getTargetJudgeFields();
		// Only the first configured target action is used for the whole batch.
		String action = param.getTargetActions().get(0);
		String pk = param.getTargetPrimaryKey();
		Map<String, Object> targetActionParams = param.getTargetActionParams();
		List<Response> responses = cn.getFactory().doBatchBizAction(cn, meta, batch, pk, judgeFields, action, targetActionParams, proxy_user);
		return responses;
	}

	private void setResponse(List<Map<String, Object>> batch, List<Response> responses) {

		String errorMessage = null;
		// Responses are matched to rows by index, so the connector must return at least one
		// response per row and in the same order.
		for (int i = 0; i < batch.size(); i++) {
			Map<String, Object> data = batch.get(i);
			Response resp = responses.get(i);
			data.put(param.getTargetPrimaryKey(), resp.getId());
			data.put("$action", resp.getType());
			data.put("$entry_mapping", resp.getEntryMappings());
			String error = resp.getErrorMessage();
			if (error != null) {
				DynamicObject cfg = param.getTargetConnection().getConfig();
				String remark = ConnectionWrapper.generateDbLinkRemark(cfg);
				// Only the last error is kept for the exception. The loop still finishes first, so
				// every row gets its id, action and entry mappings before the exception is thrown.
				errorMessage = error = ConnectionWrapper.compositeNewMessage(error, remark);
				data.put("$error_message", error);
			}
		}
		if (errorMessage != null)
			throw new BizBatchException(errorMessage);
	}

	/**
	 * A null user from an early row is replaced by the next row's user, e.g. users [null, a, a]
	 * give a. A null after a non-null, as in [a, null], fails the equals check and throws. An
	 * empty batch gives null.
	 */
	private String getProxyUser() {
		List<Map<String, Object>> batch = getBatch();
		String proxy_user = null;
		for (Map<String, Object> data : batch) {
			String user = param.getProxyUser(data);
			if (proxy_user == null) {
				proxy_user = user;
				continue;
			}
			if (!proxy_user.equals(user))
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString("单据使用了多个代理用户（%1$s, %2$s），请禁用批量处理接口。", "BizBatchWriter_2", "isc-iscb-platform-core", new Object[0]), proxy_user, user));
		}
		return proxy_user;
	}

	private void presetFailed() {
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> data : batch)
			data.put("$action", SaveDataType.FAILED);
	}

	@Override
	public boolean rollback(Throwable error) {
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> tar : batch) {
			param.saveTargetErrorLog(error, tar);
		}
		batch.clear();
		return false;
	}

	@Override
	public void commit() {
		flush();
	}

}
