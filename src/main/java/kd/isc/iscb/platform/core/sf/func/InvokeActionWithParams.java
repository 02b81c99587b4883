/*
 * Script function $action_with_params. It is like $action but takes a single operation plus a
 * parameter map, passes them to the factory's doBizAction overload, and shapes the Response with
 * InvokeAction.toResult.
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
 * 脚本函数：在系统连接上对单据执行带参数的业务操作。
 * $action_with_params(连接, 实体, 数据, 候选键, 操作, 操作参数[, 代理用户])，返回值同 $action
 */
public class InvokeActionWithParams implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String entity = D.s(args[1]);
		Map<String, Object> data = (Map<String, Object>) args[2];
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[3];
		String action = D.s(args[4]);
		Map<String, Object> params = (Map<String, Object>) args[5];
		// The seventh argument, when present, is the proxy user; otherwise it is null. Arguments
		// beyond the seventh are ignored.
		String proxyUser = args.length >= 7 ? D.s(args[6]) : null;
		Response response = cn.getFactory().doBizAction(cn, entity, data, judgeFields, action, params, proxyUser);
		return InvokeAction.toResult(response);
	}

	@Override
	public String name() {
		return "$action_with_params";
	}
}
