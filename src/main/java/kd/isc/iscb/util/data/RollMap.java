/*
 * Wraps an insertion-ordered LinkedHashMap, where first() rotates the head entry to the tail.
 * Updating an existing key with put keeps its place in the order; a new key joins at the end.
 */
package kd.isc.iscb.util.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 轮转 Map：first 取出排在最前的条目并把它移到最后，反复调用即可轮流访问各条目（如按账套轮流调度任务）。
 * 非线程安全，由调用方同步。
 */
public class RollMap<K, V> {

	private final LinkedHashMap<K, V> map;

	public RollMap(int initialCapacity) {
		this.map = new LinkedHashMap<K, V>(initialCapacity);
	}

	/** 排在最前的条目（随后移到最后），为空时返回 null */
	public Map.Entry<K, V> first() {
		// Example: with A, B, C in order, first() returns A and leaves the order B, C, A.
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		if (!it.hasNext()) {
			return null;
		}
		Map.Entry<K, V> e = it.next();
		K key = e.getKey();
		V value = e.getValue();
		it.remove();
		// The entry is removed and then put back so that it moves to the tail; a plain put of an
		// existing key would not change its position.
		map.put(key, value);
		// An immutable copy is returned because the original entry object has been removed; its
		// setValue throws UnsupportedOperationException.
		return new java.util.AbstractMap.SimpleImmutableEntry<K, V>(key, value);
	}

	public V get(K key) {
		return map.get(key);
	}

	public V put(K key, V value) {
		return map.put(key, value);
	}

	public V remove(K key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public Collection<V> values() {
		return map.values();
	}
}
