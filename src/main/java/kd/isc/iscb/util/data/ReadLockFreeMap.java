/*
 * Readers go straight to a volatile, unmodifiable snapshot without locking. Every write runs under
 * the object lock, copies the snapshot into a new HashMap, changes the copy and publishes it as
 * the new snapshot. Each write therefore costs a full copy. Methods inherited from AbstractMap,
 * such as keySet and values, read through entrySet and see the snapshot current at that moment.
 */
package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 读不加锁的 Map：内部持有不可变快照，读操作直接读快照，写操作加锁复制后替换快照。
 * 适合读多写少的缓存（工厂注册表、配置缓存等）。
 */
public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {

	/**
	 * volatile makes a replaced snapshot visible to readers only after it is fully built.
	 */
	private volatile Map<K, V> snapshot = Collections.emptyMap();

	@Override
	public V get(Object key) {
		return snapshot.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return snapshot.containsKey(key);
	}

	@Override
	public int size() {
		return snapshot.size();
	}

	@Override
	public boolean isEmpty() {
		return snapshot.isEmpty();
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> copy = new HashMap<K, V>(snapshot);
		V old = copy.put(key, value);
		// The copy is published only after it has been changed, so readers see either the old
		// state or the new one, never a partial state.
		snapshot = Collections.unmodifiableMap(copy);
		return old;
	}

	/** 键不存在时放入；返回放入后该键对应的值（已存在时为原值） */
	@Override
	public synchronized V putIfAbsent(K key, V value) {
		V old = snapshot.get(key);
		// A key mapped to null counts as absent, so that mapping is overwritten.
		if (old != null) {
			return old;
		}
		// Calling put here is possible because Java monitors are reentrant.
		put(key, value);
		return value;
	}

	@Override
	public synchronized void putAll(Map<? extends K, ? extends V> m) {
		Map<K, V> copy = new HashMap<K, V>(snapshot);
		copy.putAll(m);
		snapshot = Collections.unmodifiableMap(copy);
	}

	@Override
	public synchronized V remove(Object key) {
		// Avoids copying the map when there is nothing to remove.
		if (!snapshot.containsKey(key)) {
			return null;
		}
		Map<K, V> copy = new HashMap<K, V>(snapshot);
		V old = copy.remove(key);
		snapshot = Collections.unmodifiableMap(copy);
		return old;
	}

	@Override
	public synchronized void clear() {
		// Clearing needs no copy; the shared empty map is published.
		snapshot = Collections.emptyMap();
	}

	/** 当前快照的条目（只读） */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		// The set belongs to an unmodifiable snapshot, so it does not change while being iterated
		// and cannot be used to modify the map.
		return snapshot.entrySet();
	}
}
