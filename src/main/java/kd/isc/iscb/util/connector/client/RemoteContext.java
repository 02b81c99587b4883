/*
 * Sends named commands to a remote connector and turns the JSON reply into a value or an
 * exception. invoke copies the caller's parameters and adds default credentials from the subclass
 * hooks. It then posts through NetUtil.httpInvoke, and unwrap decides whether the reply is a
 * failure and what to return. Subclasses supply the URL and may override user, password and
 * version.
 */
package kd.isc.iscb.util.connector.client;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 远程系统（EAS、另一个苍穹、数据库代理等上部署的集成连接器）的访问上下文：以表单 POST 命令到连接器地址，
 * 响应为 JSON。响应中带 error_code/error_desc 时按失败处理，异常消息包含整个响应（如 {error_code=401, error_desc=...}）；
 * 带 result 时返回 result，否则返回整个响应。
 */
public abstract class RemoteContext {

	/** 连接器的访问地址 */
	protected abstract String getRemoteURL();

	/** 访问连接器的用户，无需时为 null */
	public String getUser() {
		return null;
	}

	/** 访问连接器的密码，无需时为 null */
	public String getPwd() {
		return null;
	}

	/** 远程连接器的版本 */
	public double getVersion() {
		return 1.0;
	}

	/**
	 * 执行一个远程命令，params 中 command 为命令名，其他为命令参数（非字符串的参数按 JSON 发送）
	 */
	public Object invoke(Map<String, Object> params) {
		// The copy leaves the caller's map untouched when credentials are added, and LinkedHashMap
		// keeps the parameters in their original order.
		Map<String, Object> request = new LinkedHashMap<String, Object>(params);
		String user = getUser();
		// A "user" the caller passed explicitly wins, and the password is added only together with
		// the default user.
		if (user != null && !request.containsKey("user")) {
			request.put("user", user);
			request.put("password", getPwd());
		}
		Object response = NetUtil.httpInvoke(getRemoteURL(), request);
		return unwrap(params.get("command"), response);
	}

	private static Object unwrap(Object command, Object response) {
		if (!(response instanceof Map)) {
			return response;
		}
		Map<?, ?> map = (Map<?, ?>) response;
		Object code = map.get("error_code");
		// The reply fails when error_desc is set and error_code is absent or nonzero, when
		// error_code is nonzero, or when success is Boolean false. For example, {error_code=0,
		// error_desc=ok} passes because "0" counts as zero, while {error_code=401} fails.
		boolean failed = map.get("error_desc") != null && (code == null || !isZero(code)) || code != null && !isZero(code)
				|| Boolean.FALSE.equals(map.get("success"));
		if (failed) {
			throw new IscBizException(command + ": " + map);
		}
		// containsKey means a present but null result is returned as null rather than as the whole
		// map.
		if (map.containsKey("result")) {
			return map.get("result");
		}
		return response;
	}

	private static boolean isZero(Object code) {
		// Both a textual "0" and "success" in any case count as no error, after trimming spaces.
		return code == null || "0".equals(code.toString().trim()) || "success".equalsIgnoreCase(code.toString().trim());
	}
}
