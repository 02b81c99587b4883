/*
 * Gets an access token from another server in two HTTP POST steps. getAppToken fetches an app
 * token and caches it per server, app, tenant and account until shortly before it expires.
 * getNewAccessTokenData then uses that app token to log in the proxy user and returns only
 * access_token and expire_time. Both requests go through post, which builds the URL from
 * ierp_server_url, parses the JSON reply, and throws IscBizException unless the reply carries a
 * data object that is not flagged as failed. removeAccessToken drops the cached app token so that
 * the next call fetches a new one.
 */
package kd.isc.iscb.util.connector.server;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 通过另一个苍穹的第三方应用接口取访问令牌：先用应用 id/密钥取应用令牌（/api/getAppToken.do，按应用缓存至过期），
 * 再用应用令牌为代理用户登录（/api/login.do）取 access_token。info 的键与苍穹接口参数一致
 * （appId、appSecuret、tenantid、accountId、language、user、usertype，可选 password/logintype），
 * ierp_server_url 为对方苍穹的地址。
 */
public final class ConnectorCallback {

	/**
	 * Safety margin: a cached app token is reused only while it has more than this many
	 * milliseconds (one minute) left.
	 */
	private static final long EXPIRE_MARGIN = 60 * 1000L;

	/**
	 * Maps appKey(info) to {token String, expiry in epoch milliseconds as Long}. It is a static
	 * concurrent map shared by every caller of this class.
	 */
	private static final Map<String, Object[]> APP_TOKENS = new ConcurrentHashMap<String, Object[]>();

	private ConnectorCallback() {
	}

	/**
	 * 登录取新的访问令牌，返回 {access_token, expire_time}
	 */
	public static Map<String, Object> getNewAccessTokenData(Map<String, String> info) {
		// This must run before the login request is built, because login needs the app token; it
		// may itself send a getAppToken request.
		String appToken = getAppToken(info);
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("user", info.get("user"));
		req.put("apptoken", appToken);
		req.put("tenantid", info.get("tenantid"));
		req.put("accountId", info.get("accountId"));
		req.put("usertype", info.get("usertype"));
		req.put("language", info.get("language"));
		// Password and logintype are sent together, and only when a password is supplied;
		// logintype may still be null.
		if (info.get("password") != null) {
			req.put("password", info.get("password"));
			req.put("logintype", info.get("logintype"));
		}
		// Any failure reported by the server surfaces here as IscBizException, so a half-filled
		// result is never returned.
		Map<String, Object> data = post(info, "/api/login.do", req);
		Map<String, Object> result = new HashMap<String, Object>(4);
		result.put("access_token", data.get("access_token"));
		result.put("expire_time", data.get("expire_time"));
		return result;
	}

	/**
	 * 访问令牌失效时调用：丢弃缓存的应用令牌，下次重新获取
	 */
	public static void removeAccessToken(Map<String, String> info) {
		// Only the app-token cache entry is dropped; this class holds no access token itself.
		APP_TOKENS.remove(appKey(info));
	}

	private static String getAppToken(Map<String, String> info) {
		String key = appKey(info);
		Object[] cached = APP_TOKENS.get(key);
		// Example: with a stored expiry of 1,000,000, the token is reused while now is below
		// 940,000 and fetched again from then on.
		if (cached != null && ((Long) cached[1]) > System.currentTimeMillis() + EXPIRE_MARGIN) {
			return (String) cached[0];
		}
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("appId", info.get("appId"));
		req.put("appSecuret", info.get("appSecuret"));
		req.put("tenantid", info.get("tenantid"));
		req.put("accountId", info.get("accountId"));
		req.put("language", info.get("language"));
		Map<String, Object> data = post(info, "/api/getAppToken.do", req);
		// A missing app_token counts as an error even when the call itself succeeded; a non-string
		// value is converted with toString.
		String token = data.get("app_token") == null ? null : data.get("app_token").toString();
		if (token == null) {
			throw new IscBizException(ResManager.loadKDString("获取应用令牌失败：返回结果中没有 app_token。",
					"ConnectorCallback_0", "isc-iscb-util"));
		}
		long expire = toLong(data.get("expire_time"));
		// If expire_time is absent, non-numeric or not positive, the token is given a 30-minute
		// lifetime from now instead.
		if (expire <= 0) {
			expire = System.currentTimeMillis() + 30 * 60 * 1000L;
		}
		// The new entry replaces any earlier one for the same key.
		APP_TOKENS.put(key, new Object[] { token, expire });
		return token;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> post(Map<String, String> info, String path, Map<String, Object> req) {
		String base = info.get("ierp_server_url");
		if (base == null) {
			throw new IscBizException(ResManager.loadKDString("没有对方苍穹的地址（ierp_server_url）。", "ConnectorCallback_1",
					"isc-iscb-util"));
		}
		// Strips one trailing slash so that base/ plus /api/login.do does not produce a double
		// slash.
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		String text = NetUtil.readText(NetUtil.httpAccess(base + path, Json.toString(req), "UTF-8", null, "POST"));
		Object result = Json.toObject(text);
		if (!(result instanceof Map)) {
			throw new IscBizException(String.format(ResManager.loadKDString("%1$s 返回的不是 JSON 对象：%2$s",
					"ConnectorCallback_2", "isc-iscb-util"), path, text));
		}
		Map<String, Object> map = (Map<String, Object>) result;
		Object data = map.get("data");
		// Success requires data to be a Map. status and data.success fail the call only when they
		// are exactly Boolean false, so a missing flag counts as success.
		boolean success = data instanceof Map && !Boolean.FALSE.equals(map.get("status"))
				&& !Boolean.FALSE.equals(((Map<String, Object>) data).get("success"));
		if (!success) {
			throw new IscBizException(String.format(ResManager.loadKDString("调用 %1$s 失败：error_code=%2$s，error_desc=%3$s",
					"ConnectorCallback_3", "isc-iscb-util"), path, map.get("errorCode"), describe(map)));
		}
		return (Map<String, Object>) data;
	}

	@SuppressWarnings("unchecked")
	private static Object describe(Map<String, Object> map) {
		Object msg = map.get("message");
		Object data = map.get("data");
		// The error text comes from message, then from data.error_desc, and otherwise is the whole
		// reply serialized as JSON.
		if (msg == null && data instanceof Map) {
			msg = ((Map<String, Object>) data).get("error_desc");
		}
		return msg == null ? Json.toString(map) : msg;
	}

	private static String appKey(Map<String, String> info) {
		// A null entry is joined as the text null, so incomplete info still produces a key.
		return info.get("ierp_server_url") + "|" + info.get("appId") + "|" + info.get("tenantid") + "|"
				+ info.get("accountId");
	}

	private static long toLong(Object v) {
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			// Numbers are used directly and text is trimmed and parsed. Anything else, or text
			// that does not parse, gives 0, which the caller treats as no expiry.
			return v == null ? 0 : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
