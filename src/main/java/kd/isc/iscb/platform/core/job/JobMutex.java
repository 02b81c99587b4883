/*
 * Tracks the per-mutex thread limits on this server and how many local jobs hold each mutex.
 * refresh replaces counters as a whole, while running changes only inside the synchronized
 * tryAcquire and release. Mutex id 0 means unrestricted, and an id absent from counters has no
 * limit.
 */
package kd.isc.iscb.platform.core.job;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 任务互斥锁在本服务实例上的可用线程数（由 JobMutexLoader 定期刷新）。
 * 未配置的互斥锁不受限制；配置了的互斥锁，同时执行的任务数不超过本机分得的线程数。
 */
public class JobMutex {
	private static volatile Map<Long, Integer> counters = Collections.emptyMap();
	private static final Map<Long, Integer> running = new HashMap<Long, Integer>();

	public static void refresh(Map<Long, Integer> counterMap) {
		// Copies the given map and publishes the copy through the volatile field, so readers see
		// either the old map or the new one.
		counters = new HashMap<Long, Integer>(counterMap);
	}

	public static boolean isExecutableOnThisServer(Job job) {
		return job.getMutex() == 0 || isExecutable(job.getMutex());
	}

	public static boolean isExecutableOnThisServer(Set<Long> mutexIds) {
		for (Long id : mutexIds) {
			// Returns true as soon as any id is null, 0, absent from counters or positive; an
			// empty set gives false.
			if (id == null || id == 0 || isExecutable(id)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isExecutable(long mutexId) {
		Integer count = counters.get(mutexId);
		return count == null || count > 0;
	}

	/** 占用互斥锁的一个执行名额，名额已满时返回false */
	static synchronized boolean tryAcquire(Job job) {
		long mutexId = job.getMutex();
		if (mutexId == 0) {
			return true;
		}
		Integer max = counters.get(mutexId);
		// Example: max 2 with 2 running returns false. With max null the count still grows, so a
		// later release stays balanced.
		int current = running.containsKey(mutexId) ? running.get(mutexId) : 0;
		if (max != null && current >= max) {
			return false;
		}
		running.put(mutexId, current + 1);
		return true;
	}

	static synchronized void release(Job job) {
		long mutexId = job.getMutex();
		Integer current = running.get(mutexId);
		if (current != null) {
			// The last holder removes the entry, so no zero counts remain; a release with no
			// recorded holder does nothing.
			if (current <= 1) {
				running.remove(mutexId);
			} else {
				running.put(mutexId, current - 1);
			}
		}
	}
}
