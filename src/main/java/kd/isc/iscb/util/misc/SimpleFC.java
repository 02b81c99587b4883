/*
 * Limits calls per key to a set number per wall-clock second. The setters register a Limiter in a
 * shared concurrent map. visit and visitByKey look the key up and block the caller until a slot in
 * the current or a later second is free. Keys without a limiter pass straight through.
 */
package kd.isc.iscb.util.misc;

import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.err.CommonError;

/**
 * 简单流量控制（Flow Control）：按键限制每秒访问次数（TPS），超过时让访问线程等待到下一个时间片。
 */
public final class SimpleFC {

	private static final ConcurrentHashMap<String, Limiter> LIMITERS = new ConcurrentHashMap<String, Limiter>();

	private SimpleFC() {
	}

	/** 限制某服务器（ip:port）的 TPS */
	public static void setMaxTPS(String ip, int port, int maxTPS) {
		setMaxTpsByKey(ip + ":" + port, maxTPS);
	}

	/** 限制某系统连接的 TPS */
	public static void setMaxTPS(long connectionId, int maxTPS) {
		setMaxTpsByKey(String.valueOf(connectionId), maxTPS);
	}

	public static void setMaxTpsByKey(String key, int maxTPS) {
		// A zero or negative limit removes throttling for the key.
		if (maxTPS <= 0) {
			LIMITERS.remove(key);
			return;
		}
		Limiter old = LIMITERS.get(key);
		// An unchanged limit keeps the existing Limiter, so its count for the current second is
		// not reset. A changed limit replaces it with a fresh count.
		if (old == null || old.maxTPS != maxTPS) {
			LIMITERS.put(key, new Limiter(maxTPS));
		}
	}

	/** 访问某系统连接，超过 TPS 时等待 */
	public static void visit(long connectionId) {
		visitByKey(String.valueOf(connectionId));
	}

	public static void visitByKey(String key) {
		Limiter limiter = LIMITERS.get(key);
		if (limiter != null) {
			limiter.acquire();
		}
	}

	private static final class Limiter {
		private final int maxTPS;
		/**
		 * The epoch second, in milliseconds divided by 1000, that count refers to.
		 */
		private long second;
		private int count;

		Limiter(int maxTPS) {
			this.maxTPS = maxTPS;
		}

		void acquire() {
			while (true) {
				long wait;
				synchronized (this) {
					long now = System.currentTimeMillis();
					long current = now / 1000;
					if (current != second) {
						second = current;
						count = 0;
					}
					if (count < maxTPS) {
						count++;
						return;
					}
					// The caller waits until the next second starts. For example, at now = 12300
					// ms, current = 12 and wait = 13000 - 12300 = 700 ms. The lock is released
					// before sleeping, so other threads are not blocked while this one waits.
					wait = (current + 1) * 1000 - now;
				}
				try {
					// Sleeping at least 1 ms keeps the loop from spinning without a pause.
					Thread.sleep(Math.max(wait, 1));
				} catch (InterruptedException e) {
					// The interrupt flag is restored before the wrapped error is thrown, so
					// callers can still see it.
					Thread.currentThread().interrupt();
					throw CommonError.THREAD_INTERRUPTED.wrap(e);
				}
			}
		}
	}
}
