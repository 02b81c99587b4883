/*
 * Script function $handler. It passes data and candidate keys to a named data handler class
 * through the connection factory's callDataHandler, then converts the Response with
 * InvokeAction.toResult so the result has the same keys as $action.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数：把数据交给系统连接上的数据处理类处理。
 * $handler(连接, 处理类, 数据, 候选键[, 代理用户])，返回值同 $action
 */
public class InvokeHandlerClass implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String handler = D.s(args[1]);
		Map<String, Object> data = (Map<String, Object>) args[2];
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[3];
		// The fifth argument, if present, is the proxy user; otherwise it is null.
		String proxyUser = args.length >= 5 ? D.s(args[4]) : null;
		Response response = cn.getFactory().callDataHandler(cn, handler, data, judgeFields, proxyUser);
		return InvokeAction.toResult(response);
	}

	@Override
	public String name() {
		return "$handler";
	}
}
