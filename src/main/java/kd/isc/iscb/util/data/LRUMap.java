/*
 * Uses LinkedHashMap in access order, so each get or put moves its entry to the tail. After every
 * put, the head entry is removed once the size exceeds maxSize.
 */
package kd.isc.iscb.util.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最近最少使用（LRU）淘汰的定长 Map，超过 maxSize 时淘汰最久未访问的条目。get、put 已同步。
 */
public class LRUMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 2404137219373418557L;

	private final int maxSize;

	public LRUMap(int maxSize) {
		// The third argument, true, selects access order instead of insertion order.
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) {
		return super.put(key, value);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Example: with maxSize 2, putting a and b, reading a, then putting c removes b.
		return size() > maxSize;
	}
}
