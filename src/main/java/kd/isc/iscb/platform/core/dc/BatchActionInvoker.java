/*
 * Implements the $batch_action script function. call checks the argument shape and turns the
 * candidate-key argument into an entry-to-fields map. It keys the optional parameters by the
 * action name, then passes the whole batch to the connection factory's doBatchBizAction, using the
 * proxy user fixed at construction. Each returned Response becomes one result map, in response
 * order. The map is keyed by the given primary-key field plus $action and $entry_mapping, and
 * $error_message when one is present.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 $batch_action(实体, 数据列表, 主键字段, 候选键, 操作[, 操作参数Map])：对目标系统的一批业务对象执行同一操作。
 * <br>返回与数据列表一一对应的结果列表，每项为 {主键字段: 单据ID, $action: 处理类型, $entry_mapping, $error_message}。
 */
public class BatchActionInvoker implements NativeFunction {

	private final ConnectionWrapper cn;
	private final String proxy_user;

	public BatchActionInvoker(ConnectionWrapper cn, String proxy_user) {
		this.cn = cn;
		this.proxy_user = proxy_user;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Fewer than five or more than six arguments, or a data list that is not a collection, are
		// rejected before any call to the target.
		if (args.length < 5 || args.length > 6 || !(args[1] instanceof Collection)) {
			throw new IscBizException(ResManager.loadKDString("$batch_action 的参数应为（实体, 数据列表, 主键字段, 候选键, 操作[, 操作参数Map]）。",
					"BatchActionInvoker_0", "isc-iscb-platform-core", new Object[0]));
		}
		String entity = D.s(args[0]);
		// Copied, so the factory receives an ArrayList whatever collection type the script passed.
		List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>((Collection<Map<String, Object>>) args[1]);
		String pk = D.s(args[2]);
		Map<String, List<String>> judgeFields = toJudgeFields(args[3]);
		String action = D.s(args[4]);
		Map<String, Object> actionParams = new LinkedHashMap<String, Object>(2);
		// A sixth argument that is not a Map is ignored, and the action runs with empty
		// parameters.
		if (args.length == 6 && args[5] instanceof Map) {
			actionParams.put(action, args[5]);
		}
		List<Response> responses = cn.getFactory().doBatchBizAction(cn, entity, batch, pk, judgeFields, action,
				actionParams, proxy_user);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>(responses.size());
		for (Response resp : responses) {
			Map<String, Object> result = new HashMap<String, Object>(8);
			// The id is stored under the caller's primary-key field name, so pk "id" gives {id:
			// ..., $action: ...}.
			result.put(pk, resp.getId());
			// A response without a type gives $action null.
			result.put("$action", resp.getType() == null ? null : resp.getType().name());
			result.put("$entry_mapping", resp.getEntryMappings());
			if (resp.getErrorMessage() != null) {
				result.put("$error_message", resp.getErrorMessage());
			}
			results.add(result);
		}
		return results;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, List<String>> toJudgeFields(Object value) {
		Map<String, List<String>> result = new HashMap<String, List<String>>(2);
		// A map gives one field list per entry. Any other non-null value becomes the field list of
		// key "$", and null gives an empty map.
		if (value instanceof Map) {
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				result.put(e.getKey(), toList(e.getValue()));
			}
		} else if (value != null) {
			result.put("$", toList(value));
		}
		return result;
	}

	private static List<String> toList(Object value) {
		List<String> list = new ArrayList<String>();
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				if (D.s(o) != null) {
					list.add(D.s(o));
				}
			}
		} else if (D.s(value) != null) {
			// Non-collection values are split on commas, so "number,org" gives [number, org].
			// Parts whose D.s result is null are dropped.
			for (String s : D.s(value).split(",")) {
				if (D.s(s) != null) {
					list.add(D.s(s));
				}
			}
		}
		return list;
	}

	@Override
	public String name() {
		return "$batch_action";
	}
}
