/*
 * Writes each data row by evaluating the schema's target script in a context that holds the row,
 * the target connection, the filter parameters and callable helpers. It then copies the {id, type}
 * map that the script returns into the row through ServiceUtil.setResponse. commit does nothing
 * and rollback returns false.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.consume.ConsumeUtil;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.script.Script;

public class TargetScriptWriter extends AbstractWriter {

	/**
	 * Taken once in the constructor and evaluated again for every row.
	 */
	private Script targetScript;

	public TargetScriptWriter(DataCopyConsumer param) {
		super(param);
		this.targetScript = param.getTargetDataScript();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(Map<String, Object> data) {
		data.put("$action", SaveDataType.FAILED);// 写入前设置为运行异常，以保证异常时，$action不为null
		Map<String, Object> ctx = prepareContext(data);
		long start = System.currentTimeMillis();
		Map<String, Object> result;
		try {
			// The finally block records the script's elapsed time even when it throws, but only
			// for DataCopyParam instances.
			result = (Map<String, Object>) targetScript.eval(ctx);
		} finally {
			if (param instanceof DataCopyParam) {
				String title = ConsumeUtil.innerGetTitle(((DataCopyParam) param).getSchema(), "target_script",
						ResManager.loadKDString("【目标数据处理脚本】：", "TargetScriptWriter_0", "isc-iscb-platform-core", new Object[0]));
				IscConsumeInfo.recordOnce(start, ((DataCopyParam) param).getSchema(), title);
			}
		}
		// On success this replaces the FAILED placeholder in "$action". A null result from the
		// script throws here.
		ServiceUtil.setResponse(data, result, this.param);
	}

	private Map<String, Object> prepareContext(Map<String, Object> data) {
		ConnectionWrapper cn = param.getTargetConnection();
		Map<String, Object> params = param.getFilterParams();
		String proxy_user = param.getProxyUser(data);
		return prepareContext(cn, data, params, proxy_user);
	}

	/**
	 * Builds a new context with fresh helper instances on each call. The "$action" key here is the
	 * action-call function and has nothing to do with the "$action" status stored on the data row.
	 */
	public static Map<String, Object> prepareContext(ConnectionWrapper cn,
			Map<String, Object> data, Map<String, Object> params, String proxy_user) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		// Original value: {key: value, KEY...}
		ctx.put("tar", data);
		// Target Connection
		ctx.put("$tar", cn);
		// parameter setting
		ctx.put("params", params);
		// service call
		ctx.put("$service", new ServiceInvoker(cn, proxy_user));
		// Business object operation
		ctx.put("$action", new ActionInvoker(cn, proxy_user));
		ctx.put("$action2", new ActionInvokerWithParams(cn, proxy_user));
		// custom service call method
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		// IERP platform related interface
		ctx.put("IERP_BOTP", new BotpServiceInvoker());
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		// SQL
		ctx.put("execute_update", new ExecuteUpdate(true));
		ctx.put("execute_call", new ExecuteCall());
		ctx.put("execute_batch", new ExecuteBatch());

		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());
		OpenAPIToolKit openAPIToolKit = new OpenAPIToolKit();
		// The toolkit is registered under the name it reports itself.
		ctx.put(openAPIToolKit.name(), openAPIToolKit);
		return ctx;
	}

	@Override
	public void commit() {
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}

}
