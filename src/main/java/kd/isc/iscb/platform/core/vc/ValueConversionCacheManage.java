/*
 * Caches conversion results in one shared distributed cache region named ISC_VALUE_CONVERSION.
 * Both get and save do nothing unless the rule's useRedisCache is true. A null from get therefore
 * means either a miss or caching switched off.
 */
package kd.isc.iscb.platform.core.vc;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 值转换结果缓存：规则启用缓存（iscached）时，按“规则+源/目标连接+源值”缓存转换结果，1小时后失效
 */
public class ValueConversionCacheManage {

	private static final int TIMEOUT_SECONDS = 3600;

	private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
			.getDistributeSessionlessCache("ISC_VALUE_CONVERSION");

	public static Object get(ValueConversionRule rule, String src) {
		if (!rule.useRedisCache()) {
			return null;
		}
		return cache.get(key(rule, src));
	}

	public static void save(ValueConversionRule rule, String src, Object tar) {
		if (rule.useRedisCache()) {
			// The timeout is passed on every put, so each save sets a fresh one-hour expiry for
			// that key.
			cache.put(key(rule, src), tar, TIMEOUT_SECONDS);
		}
	}

	private static String key(ValueConversionRule rule, String src) {
		// Key is rule pk, source connection pk, target connection pk and source value, joined by
		// '/'; for rule 100, source connection 7, no target connection and source "A01" it is
		// "100/7/null/A01".
		StringBuilder sb = new StringBuilder();
		sb.append(rule.getRuleConfig().getPkValue());
		sb.append('/').append(connectionId(rule.getSourceConnection()));
		sb.append('/').append(connectionId(rule.getTargetConnection()));
		sb.append('/').append(src);
		return sb.toString();
	}

	private static Object connectionId(ConnectionWrapper cn) {
		// A rule without a connection contributes the text null to the key.
		return cn == null ? null : cn.getConfig().getPkValue();
	}
}
