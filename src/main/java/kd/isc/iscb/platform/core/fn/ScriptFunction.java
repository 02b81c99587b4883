/*
 * Wraps a custom function record as a native script function. The constructor reads ordered
 * parameter and result names from two entry collections and compiles the script text. Each
 * invocation binds inputs into a fresh variable map, evaluates the compiled script against it, and
 * chooses the return value by how many results are declared. call maps positional arguments to
 * parameter names, while execute takes a map that is already keyed by name; both use collect when
 * there are several results.
 */
package kd.isc.iscb.platform.core.fn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 自定义函数（isc_custom_function）：以脚本实现，参数见 function_entries，结果见 result_entries。
 * <p>
 * 在脚本中按参数顺序调用：只有一个结果时返回该结果，有多个结果时返回按结果名组织的Map，没有定义结果时返回脚本的值。
 */
public class ScriptFunction implements NativeFunction, ObjectSizeIgnored {
	private final long id;
	private final String number;
	private final List<String> params;
	private final List<String> results;
	private final Script script;

	ScriptFunction(DynamicObject cfg) {
		this.id = cfg.getLong("id");
		this.number = cfg.getString("number");
		this.params = names(cfg, "function_entries", "function_name");
		this.results = names(cfg, "result_entries", "result_name");
		// script_tag takes precedence, and script is read only when script_tag is null; a record
		// with neither fails construction.
		String s = D.s(cfg.get("script_tag"));
		if (s == null) {
			s = D.s(cfg.get("script"));
		}
		if (s == null) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("自定义函数（%s）没有脚本。",
					"ScriptFunction_0", "isc-iscb-platform-core", new Object[0]), number));
		}
		this.script = IscScript.compile(s);
	}

	/**
	 * Collects names from the entry rows in row order and skips rows whose name is null, so a list
	 * position may not match the row index.
	 */
	private static List<String> names(DynamicObject cfg, String entry, String field) {
		List<String> list = new ArrayList<String>();
		for (DynamicObject item : cfg.getDynamicObjectCollection(entry)) {
			String name = D.s(item.get(field));
			if (name != null) {
				list.add(name);
			}
		}
		return list;
	}

	public long getId() {
		return id;
	}

	@Override
	public String name() {
		return number;
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Fewer arguments than parameters is allowed, and trailing parameters get no entry.
		// Example: with parameters a, b and c, calling f(1) binds only {a=1}.
		if (args.length > params.size()) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString(
					"自定义函数（%1$s）要求%2$s个参数，实际提供%3$s个！", "ScriptFunction_1", "isc-iscb-platform-core",
					new Object[0]), number, params.size(), args.length));
		}
		Map<String, Object> inputs = new HashMap<String, Object>(params.size());
		for (int i = 0; i < args.length; i++) {
			inputs.put(params.get(i), args[i]);
		}
		// Results are read back from vars after eval, so they are whatever variables the script
		// leaves in this map.
		Map<String, Object> vars = new HashMap<String, Object>(inputs);
		Object value = script.eval(vars);
		switch (results.size()) {
		case 0:
			return value;
		case 1:
			// With one declared result, for example total, the script's own value is discarded and
			// variable total is returned; a result the script never set yields null.
			return vars.get(results.get(0));
		default:
			return collect(vars);
		}
	}

	/**
	 * 以按参数名组织的输入执行函数：没有定义结果时返回脚本的值，一个结果时返回其值，多个结果时返回按结果名组织的输出
	 */
	public Object execute(Map<String, Object> inputs) {
		// A null input map is treated as empty, and the caller's map is copied so assignments made
		// by the script do not reach it.
		Map<String, Object> vars = new HashMap<String, Object>(inputs == null ? new HashMap<String, Object>() : inputs);
		Object value = script.eval(vars);
		switch (results.size()) {
		case 0:
			return value;
		case 1:
			return vars.get(results.get(0));
		default:
			return collect(vars);
		}
	}

	/**
	 * Builds a LinkedHashMap so the output keeps the declared result order. Example: results [x,
	 * y] give {x=…, y=…}, and any result the script did not set maps to null.
	 */
	private Map<String, Object> collect(Map<String, Object> vars) {
		Map<String, Object> output = new LinkedHashMap<String, Object>(results.size());
		for (String name : results) {
			output.put(name, vars.get(name));
		}
		return output;
	}

	@Override
	public String toString() {
		return number;
	}
}
