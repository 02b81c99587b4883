/*
 * Evaluates a map literal by evaluating each value node in source order and putting the result
 * under the key at the same index into a LinkedHashMap. A repeated key keeps its first position
 * but takes the last value. toString prints keys with their value nodes.
 */
package kd.isc.iscb.util.script.analyzer.expr;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.analyzer.Node;

/**
 * Map 字面量 {k1: v1, "k2": v2}，求值得到保持键顺序的 Map。
 */
public class MapConstructor extends Node {
	private final List<String> keys;
	private final List<Node> values;

	public MapConstructor(List<String> keys, List<Node> values, int line) {
		super(line);
		this.keys = keys;
		this.values = values;
	}

	@Override
	public Map<String, Object> eval(ScriptContext ctx) {
		// The initial capacity is at least 16, otherwise twice the key count.
		Map<String, Object> map = new LinkedHashMap<String, Object>(Math.max(16, keys.size() * 2));
		for (int i = 0; i < keys.size(); i++) {
			map.put(keys.get(i), values.get(i).eval(ctx));
		}
		return map;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("{");
		for (int i = 0; i < keys.size(); i++) {
			if (i > 0) {
				s.append(", ");
			}
			s.append(keys.get(i)).append(": ").append(values.get(i));
		}
		return s.append('}').toString();
	}
}
