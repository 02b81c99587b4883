package stubs.kingdee;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.encoding.EncryptUtil;

import stubs.StandInHttp;

/**
 * 替身：代替金蝶 EAS 服务器上的集成云连接器（sp 包，/isc/proxy/数据中心）：远程部署（remote_deploy，以 EAS 管理员密码
 * 解开集成云发来的访问键并记下其中的密钥），之后以该密钥解开请求地址中的登录信息，按替身的数据中心、用户和密码登录，
 * 再答连接测试、网速测试和替身持有的几个实体的元数据。数据中心、用户、密码和管理员密码取设置。
 */
public final class Eas {

	public static final String DATA_CENTER = StandIns.setting("ISC_EAS_DC", "eas_dc");
	public static final String USER = StandIns.setting("ISC_EAS_USER", "easuser");
	public static final String PASSWORD = StandIns.setting("ISC_EAS_PASSWORD", "eas123");
	public static final String ADMIN_PASSWORD = StandIns.setting("ISC_EAS_ADMIN_PASSWORD", "easadmin");

	/**
	 * Only these two fixed entities are answered for GetMetaList and GetEntityInfo, whereas a real
	 * EAS server answers from the metadata of its own installed business entities.
	 */
	private static final String[][] ENTITIES = {
			{ "com.kingdee.eas.basedata.master.material.app.Material", "物料", "T_BD_Material", "id:string:内码",
					"number:string:编码", "name:string:名称", "model:string:规格型号", "createTime:datetime:创建时间" },
			{ "com.kingdee.eas.basedata.master.cssp.app.Customer", "客户", "T_BD_Customer", "id:string:内码",
					"number:string:编码", "name:string:名称", "taxRate:decimal:税率" } };

	/** 远程部署时记下的通讯密钥 */
	private final Set<String> keys = new CopyOnWriteArraySet<String>();

	public static HttpServer start(int port) throws IOException {
		Eas eas = new Eas();
		return StandInHttp.serve(port, "/", eas::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		if (path.endsWith("/version")) {
			StandInHttp.reply(ex, 200, "3.0");
			return;
		}
		if (!path.startsWith("/isc/proxy/")) {
			StandInHttp.reply(ex, 404, "not found: " + path);
			return;
		}
		String dc = path.substring("/isc/proxy/".length());
		Map<?, ?> req = (Map<?, ?>) StandInHttp.body(ex);
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		if (!DATA_CENTER.equals(dc)) {
			StandInHttp.reply(ex, 200, StandIns.error(404, "数据中心不存在：" + dc));
		} else if (query.startsWith("deploy.")) {
			StandInHttp.reply(ex, 200, deploy(query.substring("deploy.".length()), req));
		} else {
			Map<?, ?> login = login(query);
			if (login == null) {
				StandInHttp.reply(ex, 200, StandIns.error(401, "未经授权的访问：连接器尚未从集成云部署，或访问键已变更。"));
			} else if (!USER.equals(login.get("u")) || !PASSWORD.equals(login.get("p"))) {
				StandInHttp.reply(ex, 200, StandIns.error(401, "EAS 登录失败：用户名或密码错误（" + login.get("u") + "）。"));
			} else {
				StandInHttp.reply(ex, 200, StandIns.entityCommand(req, ENTITIES));
			}
		}
	}

	/** 以管理员密码导出的密钥核对部署请求，记下访问键中的通讯密钥 */
	private Object deploy(String check, Map<?, ?> req) {
		String key = EncryptUtil.encrypt("00000000-0000-0000-0000-00000000000013B7DE7F" + ADMIN_PASSWORD, "MD5");
		try {
			String accessKey = Cipher.decrypt((String) req.get("access_key"), key);
			Map<?, ?> h = (Map<?, ?>) Json.toObject(Cipher.decrypt(check, key));
			if (!Hash.md5(req.get("ierp_server_url") + accessKey).equals(h.get("h"))) {
				return StandIns.error(403, "部署校验不符。");
			}
			Map<?, ?> info = (Map<?, ?>) Json.toObject(Cipher.decrypt(accessKey));
			keys.add((String) info.get("key"));
			return StandIns.map("result", Boolean.TRUE);
		} catch (RuntimeException e) {
			return StandIns.error(403, "部署失败，EAS 管理员密码不符：" + e.getMessage());
		}
	}

	private Map<?, ?> login(String query) {
		for (String key : keys) {
			try {
				return (Map<?, ?>) Json.toObject(Cipher.decrypt(query, key));
			} catch (RuntimeException e) {
				// 换下一个密钥
			}
		}
		return null;
	}
}
