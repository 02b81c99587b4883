/*
 * Script function $service. It calls a named service on a system connection through its factory
 * and returns whatever callService returns, without conversion.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数：调用系统连接上的服务接口。$service(连接, 服务, 参数[, 代理用户])
 */
public class InvokeService implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String service = D.s(args[1]);
		Map<String, Object> params = (Map<String, Object>) args[2];
		// The proxy user is the optional fourth argument; it is null when absent.
		String proxyUser = args.length >= 4 ? D.s(args[3]) : null;
		return cn.getFactory().callService(cn, service, params, proxyUser);
	}

	@Override
	public String name() {
		return "$service";
	}
}
