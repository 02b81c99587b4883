/*
 * Script function $service bound to one connection and one proxy user. It validates the arguments,
 * then runs the service call inside a trace entry of type EXE_RPC named after the service.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 脚本函数 $service(服务名, 参数Map)：调用连接所在系统的服务接口。
 */
public class ServiceInvoker implements NativeFunction {

	private final ConnectionWrapper cn;
	private final String proxy_user;

	public ServiceInvoker(ConnectionWrapper cn, String proxy_user) {
		this.cn = cn;
		this.proxy_user = proxy_user;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Accepted shapes are (name) and (name, map or null). For example, (name, "x") and any
		// call with three arguments are rejected.
		if (args.length < 1 || args.length > 2 || (args.length == 2 && args[1] != null && !(args[1] instanceof Map))) {
			throw new IscBizException(ResManager.loadKDString("$service 的参数应为（服务名, 参数Map）。", "ServiceInvoker_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		final String service = D.s(args[0]);
		// With one argument the service receives null parameters, not an empty map.
		final Map<String, Object> params = args.length == 2 ? (Map<String, Object>) args[1] : null;
		// TraceStack.run records the call under the service name, and the service's result is
		// returned through the trace task.
		return TraceStack.run(TraceType.EXE_RPC, service, 0L, new TraceTask() {
			@Override
			public Object invoke() {
				// The proxy user is fixed when the function is created, not chosen per call.
				return ServiceUtil.innerCallService(cn, service, params, proxy_user);
			}
		});
	}

	@Override
	public String name() {
		return "$service";
	}
}
