/*
 * Caches a login session cookie for each account and connection, and logs in to the remote WebAPI
 * when the cached value is missing or older than 16 minutes. get reads the cache; on a miss,
 * doLogin takes a per-key lock, checks the cache again, and then logs in through connectCloud,
 * which stores the cookie together with its login time. The first login for a key also schedules a
 * refresher task that logs in again every 60*15 units. remove clears both the cached cookie and
 * the refresher entry, so the pending task stops on its next run.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Pair;

/**
 * 用来造一个Cookie
 *
 */
public class CookieCache {
	private static final Log log = LogFactory.getLog(CookieCache.class);
	private static final LocalMemoryCache cookies;
	/**
	 * At most one active refresher for each cookie key; a task checks that it is still the mapped
	 * entry before it runs.
	 */
	private static final ConcurrentHashMap<String, refresherCookie> refreshers = new ConcurrentHashMap<String, refresherCookie>();
	/**
	 * One lock object per cookie key, so logins for different connections do not block each other;
	 * entries are never removed here.
	 */
	private static final ConcurrentHashMap<String, Object> loginLocks = new ConcurrentHashMap<String, Object>();
	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(600000);
		info.setMaxMemSize(512);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cookies = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_XK_COOKIES", "bd", info);
	}

	/**
	 * 释放内存
	 */
	public static void remove(final DynamicObject cfg) {
		String key = getCookiesKey(cfg);
		cookies.remove(key);
		refreshers.remove(key);
	}

	public static CookieSetter get(final DynamicObject cfg) {
		final String key = getCookiesKey(cfg);
		Pair<String, Long> cookie = (Pair<String, Long>) cookies.get(key);
		// A missing entry counts as invalid, just like an expired one.
		if (!isValid(cookie)) {
			cookie = doLogin(cfg, key);
		}
		return new CookieSetter(cookie.getKey());
	}

	public static void connectCloud(K3CloudProxyContext ctx) {
		String url = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.AuthService.ValidateUser.common.kdsvc";
		Object param = K3CloudUtil.getParas(ctx.getConfig());
		CookieReader reader = new CookieReader();
		Object login = NetUtil.httpInvoke(url, K3CloudUtil.getRequestParams(param), "UTF-8", reader);
		// A non-map response and a LoginResultType other than 1 both throw the same error,
		// carrying the raw response.
		if (login instanceof Map) {
			Map<String, Object> loginResult = (Map<String, Object>) login;
			int loginResultType = D.i(loginResult.get("LoginResultType"));
			if (loginResultType == 1) {
				String cookieVal = reader.getCookieVal();
				// The stored timestamp is what isValid later measures the 16-minute lifetime from.
				cookies.put(getCookiesKey(ctx.getConfig()), new Pair<String, Long>(cookieVal, System.currentTimeMillis()));
				return;
			}
			throw new IscBizException(
					String.format(ResManager.loadKDString("调用星空WEBAPI登录接口失败，登录地址：%1$s，失败原因：%2$s", "CookieCache_2", "isc-iscb-platform-core"), url, login));
		}
		throw new IscBizException(
				String.format(ResManager.loadKDString("调用星空WEBAPI登录接口失败，登录地址：%1$s，失败原因：%2$s", "CookieCache_2", "isc-iscb-platform-core"), url, login));
	}

	private static String getCookiesKey(final DynamicObject cfg) {
		final String accountId = RequestContext.get().getAccountId();
		final Object connectionId = cfg.get("id");
		// For example, account "a1" with connection id 100 gives "a1@100", so the same connection
		// under another account gets its own cookie.
		return accountId + "@" + connectionId;
	}

	private static Pair<String, Long> doLogin(DynamicObject cfg, String key) {
		synchronized (loginLocks.computeIfAbsent(key, k -> new Object())) {
			final Pair<String, Long> cookie = (Pair<String, Long>) cookies.get(key);
			// Another thread may have logged in while this one waited for the lock, so the cache
			// is checked again to avoid a second login.
			if (isValid(cookie)) {
				return cookie;
			}
			return createCookie(cfg, key);
		}
	}

	private static Pair<String, Long> createCookie(DynamicObject cfg, String key) {
		// 执行登录
		connectCloud(new K3CloudProxyContext(cfg));
		refresherCookie(key, cfg);
		return (Pair<String, Long>) cookies.get(getCookiesKey(cfg));
	}

	private static boolean isValid(Pair<String, Long> cookie) {
		if (cookie == null) {
			return false;
		}
		Long loginTime = cookie.getValue();
		// 1000*60*16 = 960000 ms, so a cookie stored at time t is accepted until just before
		// t+960000.
		return System.currentTimeMillis() < loginTime + (1000 * 60 * 16);
	}

	private static void refresherCookie(String key, DynamicObject cfg) {
		refresherCookie task = new refresherCookie(key, cfg);
		// Only the first task for a key gets scheduled; later logins reuse the running refresher.
		if (refreshers.putIfAbsent(key, task) == null) {
			ScheduleManager.submit(task, 60 * 15);
		}
	}

	private final static class refresherCookie implements LightTask {
		private String key;
		private DynamicObject cfg;

		private refresherCookie(String key, DynamicObject cfg) {
			this.key = key;
			this.cfg = cfg;
		}

		@Override
		public void run() {
			// A task that remove dropped or that was replaced exits without logging in or
			// rescheduling.
			if (refreshers.get(key) != this) {
				return;
			}
			try {
				connectCloud(new K3CloudProxyContext(cfg));
				ScheduleManager.submit(this, 60 * 15);
			} catch (Exception e) {
				log.warn("刷新会话(" + key + ")失败！", e);
				// The conditional remove keeps a newer refresher registered under this key; once
				// the entry is gone, the next createCookie can schedule a fresh one.
				refreshers.remove(key, this);
			}

		}

		@Override
		public String getId() {
			return null;
		}

	}
}
