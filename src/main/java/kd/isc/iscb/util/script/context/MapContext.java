/*
 * A Context backed by the caller's map, stored by reference, so writes appear in that map. With a
 * null map every property is absent and set returns false.
 */
package kd.isc.iscb.util.script.context;

import java.util.Map;

/**
 * 以 Map 保存属性的上下文。
 */
public class MapContext implements Context {
	private final Map<String, Object> map;

	public MapContext(Map<String, Object> map) {
		this.map = map;
	}

	@Override
	public Object get(String property) {
		return map == null ? null : map.get(property);
	}

	@Override
	public boolean set(String property, Object value) {
		if (map == null) {
			return false;
		}
		map.put(property, value);
		return true;
	}

	@Override
	public boolean contains(String property) {
		return map != null && map.containsKey(property);
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
