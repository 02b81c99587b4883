/*
 * Script function $action. It unpacks positional arguments, calls doBizAction on the connection's
 * factory, and converts the Response into a result map. toResult is shared with the
 * $action_with_params and $handler functions, so all three return the same keys.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数：在系统连接上对单据执行业务操作。
 * $action(连接, 实体, 数据, 候选键, 操作或操作列表[, 代理用户])，返回 {$id, $action, $entry_mapping[, $error_message]}
 */
public class InvokeAction implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String entity = D.s(args[1]);
		Map<String, Object> data = (Map<String, Object>) args[2];
		Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[3];
		List<String> actions = toActions(args[4]);
		// The proxy user is optional: with only five arguments it is null, and any argument past
		// the sixth is ignored.
		String proxyUser = args.length >= 6 ? D.s(args[5]) : null;
		Response response = cn.getFactory().doBizAction(cn, entity, data, judgeFields, actions, proxyUser);
		return toResult(response);
	}

	static List<String> toActions(Object value) {
		// A List becomes a list of strings, item by item. Any other value becomes a one-element
		// list of its string form, e.g. "save" → ["save"].
		if (value instanceof List) {
			List<String> list = new ArrayList<String>();
			for (Object item : (List<?>) value) {
				list.add(D.s(item));
			}
			return list;
		}
		return Collections.singletonList(D.s(value));
	}

	static Map<String, Object> toResult(Response response) {
		Map<String, Object> result = new HashMap<String, Object>(8);
		result.put("$id", response.getId());
		result.put("$action", response.getType() == null ? null : response.getType().name());
		result.put("$entry_mapping", response.getEntryMappings());
		// $error_message is added only when the response has one, so a script can test for the
		// key's presence.
		if (response.getErrorMessage() != null) {
			result.put("$error_message", response.getErrorMessage());
		}
		return result;
	}

	@Override
	public String name() {
		return "$action";
	}
}
