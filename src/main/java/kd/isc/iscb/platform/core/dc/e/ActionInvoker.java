/*
 * Implements the $action script function. call requires exactly four arguments with a Map as the
 * data, and normalizes the candidate key and the action list. It then runs doBizAction on the
 * connection factory as the proxy user fixed at construction, and turns the Response into a plain
 * map. The static helpers toResult, toJudgeFields and toList are package-visible, so other code in
 * this package can apply the same normalization.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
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
 * 脚本函数 $action(实体, 数据Map, 候选键, 操作)：对目标系统的业务对象执行操作（保存、提交、审核……）。
 * <br>候选键可以是字段列表、逗号分隔的字段名或 {分录: [字段...]}；操作可以是操作名或操作名列表。
 * <br>返回 {id: 单据ID, type: 处理类型, entry_mapping: 分录ID映射}，可直接作为目标数据处理脚本的结果。
 */
public class ActionInvoker implements NativeFunction {

	protected final ConnectionWrapper cn;
	protected final String proxy_user;

	public ActionInvoker(ConnectionWrapper cn, String proxy_user) {
		this.cn = cn;
		this.proxy_user = proxy_user;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args.length != 4 || !(args[1] instanceof Map)) {
			throw new IscBizException(ResManager.loadKDString("$action 的参数应为（实体, 数据Map, 候选键, 操作）。",
					"ActionInvoker_0", "isc-iscb-platform-core", new Object[0]));
		}
		String entity = D.s(args[0]);
		// The script's map is passed on without copying.
		Map<String, Object> data = (Map<String, Object>) args[1];
		Map<String, List<String>> judgeFields = toJudgeFields(args[2]);
		List<String> actions = toList(args[3]);
		Response resp = cn.getFactory().doBizAction(cn, entity, data, judgeFields, actions, proxy_user);
		return toResult(resp);
	}

	static Map<String, Object> toResult(Response resp) {
		Map<String, Object> result = new LinkedHashMap<String, Object>(4);
		result.put("id", resp.getId());
		// A response without a type gives type null.
		result.put("type", resp.getType() == null ? null : resp.getType().name());
		result.put("entry_mapping", resp.getEntryMappings());
		// The key is present only when a message is set, so scripts can test for it.
		if (resp.getErrorMessage() != null) {
			result.put("error_message", resp.getErrorMessage());
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	static Map<String, List<String>> toJudgeFields(Object value) {
		if (value == null) {
			// The returned map is immutable, so callers must not add to it.
			return Collections.emptyMap();
		}
		if (value instanceof Map) {
			Map<String, List<String>> result = new HashMap<String, List<String>>();
			for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
				result.put(e.getKey(), toList(e.getValue()));
			}
			return result;
		}
		Map<String, List<String>> result = new HashMap<String, List<String>>(2);
		// A plain list or comma-separated text applies to key "$".
		result.put("$", toList(value));
		return result;
	}

	static List<String> toList(Object value) {
		List<String> list = new ArrayList<String>();
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				addItem(list, o);
			}
		} else if (value instanceof Object[]) {
			for (Object o : (Object[]) value) {
				addItem(list, o);
			}
		} else if (value != null) {
			// Other values are split on commas, so "save,submit" gives [save, submit].
			for (String s : D.s(value) == null ? new String[0] : D.s(value).split(",")) {
				addItem(list, s);
			}
		}
		return list;
	}

	private static void addItem(List<String> list, Object o) {
		String s = D.s(o);
		// Items whose D.s result is null are skipped.
		if (s != null) {
			list.add(s);
		}
	}

	@Override
	public String name() {
		return "$action";
	}
}
