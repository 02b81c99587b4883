package kd.isc.iscb.util.g;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 有向图：顶点以字符串键标识并携带一个值，边 from→to 表示 from 须排在 to 之前（如被引用的单据先于引用方）。
 * topSort 按依赖顺序返回顶点的值，处于环中的顶点（及依赖它们的顶点）不在结果中，
 * 因此结果数少于 getNodeCount 即说明存在循环依赖。非线程安全。
 */
public class Graph<T> {

	private final Map<String, T> vertices = new LinkedHashMap<String, T>();
	private final Map<String, Set<String>> edges = new HashMap<String, Set<String>>();

	public void appendVertex(String key, T value) {
		vertices.put(key, value);
	}

	/** 是否有该顶点 */
	public boolean contains(String key) {
		return vertices.containsKey(key);
	}

	/** 是否有边 from→to */
	public boolean contains(String from, String to) {
		Set<String> targets = edges.get(from);
		return targets != null && targets.contains(to);
	}

	/** 添加边 from→to（顶点可以稍后再添加，排序时只考虑两端都存在的边） */
	public void append(String from, String to) {
		Set<String> targets = edges.get(from);
		if (targets == null) {
			targets = new LinkedHashSet<String>();
			edges.put(from, targets);
		}
		targets.add(to);
	}

	public int getNodeCount() {
		return vertices.size();
	}

	/** 全部顶点的值（新集合，可修改） */
	public Set<T> getNodes() {
		return new LinkedHashSet<T>(vertices.values());
	}

	/** 拓扑排序（同等条件下保持顶点的添加顺序） */
	public List<T> topSort() {
		Map<String, Integer> inDegrees = new HashMap<String, Integer>(vertices.size() * 2);
		for (String key : vertices.keySet()) {
			inDegrees.put(key, 0);
		}
		for (Map.Entry<String, Set<String>> e : edges.entrySet()) {
			if (!vertices.containsKey(e.getKey())) {
				continue;
			}
			for (String to : e.getValue()) {
				Integer d = inDegrees.get(to);
				if (d != null) {
					inDegrees.put(to, d + 1);
				}
			}
		}
		Deque<String> ready = new ArrayDeque<String>();
		for (String key : vertices.keySet()) {
			if (inDegrees.get(key) == 0) {
				ready.add(key);
			}
		}
		List<T> result = new ArrayList<T>(vertices.size());
		while (!ready.isEmpty()) {
			String key = ready.poll();
			result.add(vertices.get(key));
			Set<String> targets = edges.get(key);
			if (targets == null) {
				continue;
			}
			for (String to : targets) {
				Integer d = inDegrees.get(to);
				if (d != null) {
					inDegrees.put(to, d - 1);
					if (d - 1 == 0) {
						ready.add(to);
					}
				}
			}
		}
		return result;
	}
}
