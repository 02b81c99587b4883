/*
 * Buffers rows per thread and runs the configured target script once over the whole batch, either
 * when the buffer fills or on commit. The script receives the batch as "_tars" together with the
 * connection and several invoker objects. After it runs, each row gets "$id" and "$action" from
 * the fields the script left on that row. The buffer is a static ThreadLocal shared by all
 * instances on a thread, and innerClose throws while rows remain, so commit or rollback must run
 * before close.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.dc.BatchActionInvoker;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class DataBatchScriptWriter extends AbstractWriter {
	
	private static final ThreadLocal<List<Map<String, Object>>> batch = new ThreadLocal<List<Map<String, Object>>>();
	private int batchSize;
	private Script targetScript;
	
	public DataBatchScriptWriter(DataCopyConsumer param) {
		super(param);
		int batchSize = param.getBatchSize();
		// Values of 0 or less fall back to 50, and larger values are capped at 1000. Unlike the
		// business batch writer, a size of 1 is kept as 1. A value of 5000 becomes 1000.
		this.batchSize = Math.min(1000, batchSize <= 0 ? 50 : batchSize);
		param.getCounter().setBatchSize(this.batchSize);
		this.targetScript = param.getTargetDataScript();
	}

	@Override
	public void write(Map<String, Object> data) {
		List<Map<String, Object>> batch = getBatch();
		batch.add(data);
		if (batch.size() >= batchSize) 
			flush();
	}

	@Override
	public void commit() {
		flush();
	}
	
	@Override
	protected void innerClose() {
		List<Map<String, Object>> batch = getBatch();
		// Rows still in the buffer at close mean neither commit nor rollback ran after the last
		// write.
		if (batch.size() > 0)
			throw new IscBizException(ResManager.loadKDString("关闭前必须调用 commit 或 rollback。", "DataBatchScriptWriter_0", "isc-iscb-platform-core", new Object[0]));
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
	
	private List<Map<String, Object>> getBatch() {
		List<Map<String, Object>> list = batch.get();
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
			batch.set(list);
		}
		return list;
	}
	
	private void presetFailed() {
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> data : batch)
			data.put("$action", SaveDataType.FAILED);
	}

	private void flush() {
		List<Map<String, Object>> batch = getBatch();
		if (batch.size() == 0)
			return;
		
		try {
			
			// If the script throws, or leaves a row without a type, the row does not keep a
			// misleading earlier action.
			presetFailed();

			executeScript(batch);
			
			
		} catch (Throwable e) {
			DataBatchWriter.setFailed(batch, e);
			throw e;
		} finally {
			batch.clear();
		}
		
	}
	
	private void executeScript(List<Map<String, Object>> batch) {
		Map<String, Object> ctx = prepareContext(batch);
		// The script sees the same row maps through "_tars", so any changes it makes to them are
		// read back in the loop below.
		targetScript.eval(ctx);
		
		String targetPrimaryKey = param.getTargetPrimaryKey();
		for (Map<String, Object> data : batch) {
			
			// The target primary key value wins over "id". For example, pk null and id 42 give 42,
			// and both null give an empty string.
			data.put("$id", getPkValue(data.get("id"), data.get(targetPrimaryKey)));
			
			String type = D.s(data.get("type"));
			// A non-null type string is converted with SaveDataType.valueOf. A name it rejects
			// throws, and flush then handles it like any other failure.
			if (type != null)
				data.put("$action", SaveDataType.valueOf(type));
			else
				data.put("$action", SaveDataType.UNKNOWN);
			
		}
	}
	
	private Object getPkValue(Object id, Object pkVal) {
		Object val;
		if (pkVal != null)
			val = pkVal;
		else
			if (id != null)
				val = id;
			else
				val = "";
		return val;
	}
	
	private Map<String, Object> prepareContext(List<Map<String, Object>> batch) {
		ConnectionWrapper cn = param.getTargetConnection();
		Map<String, Object> params = param.getFilterParams();
		String proxy_user = getProxyUser();
		return prepareContext(cn, batch, params, proxy_user);
	}
	
	/**
	 * Builds a new context on each call, with the service and action invokers bound to this
	 * connection and proxy user. It is public and static, so other callers can build the same
	 * script environment.
	 */
	public static Map<String, Object> prepareContext(ConnectionWrapper cn, List<Map<String, Object>> batch, Map<String, Object> params, String proxy_user) {
		Map<String, Object> ctx = new HashMap<String, Object>(16);
		ctx.put("_tars", batch);
		ctx.put("$tar", cn);
		ctx.put("params", params);
		ctx.put("$service", new ServiceInvoker(cn, proxy_user));
		ctx.put("$action", new ActionInvoker(cn, proxy_user));
		ctx.put("$action2", new ActionInvokerWithParams(cn, proxy_user));
		ctx.put("$batch_action", new BatchActionInvoker(cn, proxy_user));
		ctx.put("invokeMicroService", new MicroServiceInvoker()); //业务中台内部接口调用
		ctx.put("IERP_BOTP", new BotpServiceInvoker());
		ctx.put("invokeMicroService2", new MicroServiceInvoker2()); //业务中台内部接口调用2
		ctx.put("execute_update", new ExecuteUpdate(true));
		ctx.put("execute_call", new ExecuteCall());
		ctx.put("execute_batch", new ExecuteBatch());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());

		OpenAPIToolKit openAPIToolKit = new OpenAPIToolKit();
		// The toolkit is registered under whatever name it reports for itself.
		ctx.put(openAPIToolKit.name(), openAPIToolKit);

		return ctx;
	}
	
	/**
	 * Uses the same single-user rule as BizBatchWriter: earlier nulls are skipped, and a later
	 * different user, or a null after a non-null, throws.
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
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString("单批数据只允许使用同一个代理用户，当前使用了多个代理用户（%1$s, %2$s）", "DataBatchScriptWriter_2", "isc-iscb-platform-core", new Object[0]), proxy_user, user));
		}
		return proxy_user;
	}
	
}
