package stubs.kingdee;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.StandInHttp;

/**
 * 替身：代替另一个金蝶苍穹（ierp）：账套列表（/auth/getAllDatacenters.do）、第三方应用取应用令牌（/api/getAppToken.do）、
 * 代理用户登录取访问令牌（/api/login.do，带密码时核对密码），以及其上部署的集成云连接器
 * （/kapi/app/iscb/IscServiceDispatcher，凭访问令牌）答连接测试、网速测试和替身持有的几个实体的元数据。
 * 账套、租户、应用、用户和密码取设置；请求地址中 key 参数的登录信息要远程部署得到的密钥才能解开，替身不部署、不解它。
 */
public final class Ierp {

	public static final String ACCOUNT_ID = StandIns.setting("ISC_IERP_ACCOUNT", "ierp_acct");
	public static final String ACCOUNT_NAME = StandIns.setting("ISC_IERP_ACCOUNT_NAME", "苍穹替身账套");
	public static final String TENANT = StandIns.setting("ISC_IERP_TENANT", "ierp");
	public static final String APP_ID = StandIns.setting("ISC_IERP_APP_ID", "isc_app");
	public static final String APP_SECRET = StandIns.setting("ISC_IERP_APP_SECRET", "isc_secret");
	public static final String USER = StandIns.setting("ISC_IERP_USER", "ierpuser");
	public static final String PASSWORD = StandIns.setting("ISC_IERP_PASSWORD", "ierp123");

	/**
	 * Only these two fixed entities are answered for GetMetaList and GetEntityInfo, whereas a real
	 * Kingdee cloud server answers from its own business object metadata.
	 */
	private static final String[][] ENTITIES = {
			{ "bd_material", "物料", "t_bd_material", "id:long:内码", "number:string:编码", "name:string:名称",
					"modelnum:string:规格型号", "createtime:datetime:创建时间" },
			{ "bd_customer", "客户", "t_bd_customer", "id:long:内码", "number:string:编码", "name:string:名称" } };

	private final Set<String> appTokens = new CopyOnWriteArraySet<String>();
	private final Set<String> accessTokens = new CopyOnWriteArraySet<String>();

	public static HttpServer start(int port) throws IOException {
		Ierp ierp = new Ierp();
		return StandInHttp.serve(port, "/", ierp::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.endsWith("/auth/getAllDatacenters.do")) {
			StandInHttp.reply(ex, 200, Arrays.asList(StandIns.map("accountId", ACCOUNT_ID, "accountName", ACCOUNT_NAME,
					"tenantId", TENANT)));
			return;
		}
		Map<?, ?> req = (Map<?, ?>) StandInHttp.body(ex);
		if (path.endsWith("/api/getAppToken.do")) {
			if (!APP_ID.equals(req.get("appId")) || !APP_SECRET.equals(req.get("appSecuret"))
					|| !ACCOUNT_ID.equals(req.get("accountId"))) {
				StandInHttp.reply(ex, 200, failed("第三方应用（" + req.get("appId") + "）、密钥或账套不符。"));
			} else {
				StandInHttp.reply(ex, 200, token(appTokens, "app_token"));
			}
		} else if (path.endsWith("/api/login.do")) {
			if (!appTokens.contains(req.get("apptoken"))) {
				StandInHttp.reply(ex, 200, failed("应用令牌无效或已过期。"));
			} else if (!USER.equals(req.get("user"))
					|| req.get("password") != null && !PASSWORD.equals(req.get("password"))) {
				StandInHttp.reply(ex, 200, failed("用户名或密码错误"));
			} else {
				StandInHttp.reply(ex, 200, token(accessTokens, "access_token"));
			}
		} else if (path.endsWith("/kapi/app/iscb/IscServiceDispatcher")) {
			String query = ex.getRequestURI().getQuery();
			String token = query == null || !query.startsWith("access_token=") ? null
					: query.substring("access_token=".length()).split("&")[0];
			StandInHttp.reply(ex, 200, accessTokens.contains(token) ? StandIns.entityCommand(req, ENTITIES)
					: StandIns.error(401, "未经授权的访问。"));
		} else {
			StandInHttp.reply(ex, 404, "not found: " + path);
		}
	}

	private static Map<String, Object> failed(String message) {
		return StandIns.map("status", Boolean.FALSE, "errorCode", "401", "message", message, "data", null);
	}

	private static Map<String, Object> token(Set<String> tokens, String name) {
		String token = UUID.randomUUID().toString();
		// The token stays valid for the life of the process and is never checked against the
		// expire_time it reports, unlike a real server, where tokens lapse.
		tokens.add(token);
		return StandIns.map("status", Boolean.TRUE, "errorCode", "0", "data", StandIns.map("success", Boolean.TRUE,
				name, token, "expire_time", System.currentTimeMillis() + 2 * 3600 * 1000L));
	}
}
