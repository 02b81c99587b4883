/*
 * Implements the script function $action2, which runs a business action on a target entity with an
 * optional map of extra action parameters. It checks the four or five script arguments and
 * converts them to an entity name, a data map, candidate-key fields and an action name. It passes
 * these to the connection factory's doBizAction with the proxy user from the parent constructor.
 * The resulting Response goes through the inherited toResult.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 脚本函数 $action2(实体, 数据Map, 候选键, 操作, 操作参数Map)：同 $action，可以给操作传递额外参数。
 */
public class ActionInvokerWithParams extends ActionInvoker {

	public ActionInvokerWithParams(ConnectionWrapper cn, String proxy_user) {
		super(cn, proxy_user);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The call must have exactly 4 or 5 arguments and the data argument must be a Map. A fifth
		// argument may be null or a Map. Anything else fails before the connection is used.
		if (args.length < 4 || args.length > 5 || !(args[1] instanceof Map)
				|| (args.length == 5 && args[4] != null && !(args[4] instanceof Map))) {
			throw new IscBizException(ResManager.loadKDString("$action2 的参数应为（实体, 数据Map, 候选键, 操作, 操作参数Map）。",
					"ActionInvokerWithParams_0", "isc-iscb-platform-core", new Object[0]));
		}
		String entity = D.s(args[0]);
		Map<String, Object> data = (Map<String, Object>) args[1];
		Map<String, List<String>> judgeFields = toJudgeFields(args[2]);
		String action = D.s(args[3]);
		// Params is null when only four arguments are given or when the fifth is null.
		Map<String, Object> params = args.length == 5 ? (Map<String, Object>) args[4] : null;
		Response resp = cn.getFactory().doBizAction(cn, entity, data, judgeFields, action, params, proxy_user);
		return toResult(resp);
	}

	@Override
	public String name() {
		return "$action2";
	}
}
