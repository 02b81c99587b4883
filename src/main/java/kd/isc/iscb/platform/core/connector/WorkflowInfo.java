/*
 * Holds its own copy of one workflow info map and exposes it to scripts through the Context get,
 * set and contains calls. toString renders the map as JSON.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.context.Context;

/**
 * 工作流实例信息（发起工作流、查询工作流状态的返回结果），脚本中以 info.属性名 访问
 */
public class WorkflowInfo implements Context {

	private final Map<String, Object> data;

	public WorkflowInfo(Map<String, Object> data) {
		// Copying into a new LinkedHashMap keeps the key order, and script writes through set do
		// not touch the caller's map. A null map becomes an empty one.
		this.data = data == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(data);
	}

	/**
	 * 把远程系统返回的工作流信息列表转换为 WorkflowInfo 列表
	 */
	public static List<WorkflowInfo> toList(List<Map<String, Object>> list) {
		if (list == null) {
			// A null list gives an immutable empty list, so callers must not add to it.
			return Collections.emptyList();
		}
		List<WorkflowInfo> result = new ArrayList<WorkflowInfo>(list.size());
		for (Map<String, Object> m : list) {
			result.add(new WorkflowInfo(m));
		}
		return result;
	}

	public Map<String, Object> getData() {
		return data;
	}

	@Override
	public Object get(String property) {
		return data.get(property);
	}

	@Override
	public boolean set(String property, Object value) {
		// Any property can be added or replaced, and set always reports success.
		data.put(property, value);
		return true;
	}

	@Override
	public boolean contains(String property) {
		return data.containsKey(property);
	}

	@Override
	public String toString() {
		return Json.toString(data);
	}
}
