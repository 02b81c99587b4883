/*
 * A thread-safe map for in-process caching; it adds nothing to ConcurrentHashMap except a
 * constructor that sets the initial capacity.
 */
package kd.isc.iscb.util.data;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 本节点内存中的线程安全缓存
 */
public class LocalCache<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = -6204585937357187162L;

	public LocalCache(int initialCapacity) {
		super(initialCapacity);
	}
}
