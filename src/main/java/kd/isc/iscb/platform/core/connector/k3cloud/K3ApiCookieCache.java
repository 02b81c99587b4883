/*
 * Caches a login result per account and connection for the API call scripts. get runs the
 * connection type's login script only on a miss or after expiry. When there is no login script,
 * get hands off to CookieCache instead. createContext builds the variable map for both login and
 * API scripts.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

/**
 * 星空连接调用API脚本时使用的登录会话：由连接类型的登录脚本得到，未配置登录脚本时为星空WebAPI登录后的Cookie。
 * 会话按账套和连接缓存15分钟。
 */
public final class K3ApiCookieCache {

	/**
	 * 15 × 60 × 1000 = 900000 ms.
	 */
	private static final long VALID_MILLIS = 15 * 60 * 1000L;

	/**
	 * Key is account id + "@" + config id; the value pairs the login result with the time it was
	 * obtained, shared across threads.
	 */
	private static final Map<String, Pair<Object, Long>> sessions = new ConcurrentHashMap<String, Pair<Object, Long>>();

	private K3ApiCookieCache() {
	}

	public static Object get(DynamicObject cfg, Script loginScript) {
		if (loginScript == null) {
			// Without a login script this map is not used at all.
			return CookieCache.get(cfg);
		}
		String key = RequestContext.get().getAccountId() + "@" + cfg.get("id");
		Pair<Object, Long> session = sessions.get(key);
		// A session obtained at time t is reused until the current time exceeds t + 900000. At
		// exactly t + 900000 it is still returned.
		if (session == null || System.currentTimeMillis() > session.getValue() + VALID_MILLIS) {
			Object loginInfo;
			try {
				// The login script runs with $session null, since no session exists yet.
				loginInfo = loginScript.eval(createContext(cfg, null));
			} catch (Exception e) {
				// Nothing is cached on failure, so the next call runs the login script again.
				throw new IscBizException(String.format(
						ResManager.loadKDString("连接配置【%1$s（%2$s）】的连接类型登录脚本执行异常。", "K3ApiCookieCache_0", "isc-iscb-platform-core"),
						cfg.get("name"), cfg.get("number")), e);
			}
			session = new Pair<Object, Long>(loginInfo, System.currentTimeMillis());
			sessions.put(key, session);
		}
		return session.getKey();
	}

	public static void remove(DynamicObject cfg) {
		// Dropping the entry makes the next get run the login script again.
		sessions.remove(RequestContext.get().getAccountId() + "@" + cfg.get("id"));
	}

	/**
	 * 登录脚本和API调用脚本的变量
	 */
	public static Map<String, Object> createContext(DynamicObject cfg, Object session) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("$website", K3CloudUtil.generateURL(cfg));
		// When D.s of the configured protocol is null the value is "http"; otherwise the raw
		// configured value is used.
		ctx.put("$protocal", D.s(cfg.get("http_protocal")) == null ? "http" : cfg.get("http_protocal"));
		ctx.put("$ip", cfg.get("server_ip"));
		ctx.put("$port", cfg.get("server_port"));
		ctx.put("$web_app", cfg.get("web_app"));
		ctx.put("$user", cfg.get("user"));
		ctx.put("$password", cfg.get("password"));
		ctx.put("$data_center", cfg.get("data_center"));
		ctx.put("$lang", cfg.get("icid"));
		ctx.put("$session", session);
		ctx.put("this", new DynamicObjectContext(cfg));
		return ctx;
	}
}
