package stubs.kingdee;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Json;

import stubs.StandInHttp;

/**
 * 替身：代替金蝶集成云的数据库代理（部署在客户机房、代集成云访问数据库的代理程序，/isc/proxy/库名）：以配置的访问键
 * （集成云连接上生成的访问键，一行一个，写在访问键文件里）解开请求地址中的登录信息，核对代理所配的数据库账号，再在
 * 本机 PostgreSQL 的该库上答连接测试、网速测试、表与视图的列表和一张表的结构。
 */
public final class DbProxy {

	/** 代理所管数据库的 JDBC 地址（不含库名，默认同宿主库的服务器）与账号 */
	public static final String JDBC = StandIns.setting("ISC_DBPROXY_JDBC", serverOf(StandIns.setting("ISC_DB_URL",
			"jdbc:postgresql://127.0.0.1:55432/isc")));
	public static final String USER = StandIns.setting("ISC_DBPROXY_DB_USER", StandIns.setting("ISC_DB_USER", "isc"));
	public static final String PASSWORD = StandIns.setting("ISC_DBPROXY_DB_PASSWORD",
			StandIns.setting("ISC_DB_PASSWORD", "isc"));

	private final Path keyFile;

	private DbProxy(Path keyFile) {
		this.keyFile = keyFile;
	}

	private static String serverOf(String url) {
		return url.substring(0, url.indexOf('/', "jdbc:postgresql://".length()) + 1);
	}

	/** @param keyFile 访问键文件，每次请求时重读 */
	public static HttpServer start(int port, String keyFile) throws IOException {
		DbProxy proxy = new DbProxy(Paths.get(keyFile));
		return StandInHttp.serve(port, "/", proxy::handle);
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		if (path.equals("/isc/proxy/version")) {
			StandInHttp.reply(ex, 200, "2.0");
			return;
		}
		if (!path.startsWith("/isc/proxy/")) {
			StandInHttp.reply(ex, 404, "not found: " + path);
			return;
		}
		String db = path.substring("/isc/proxy/".length());
		Map<?, ?> req = (Map<?, ?>) StandInHttp.body(ex);
		Map<?, ?> login = login(uri.getRawQuery());
		if (login == null) {
			StandInHttp.reply(ex, 200, StandIns.error(401, "未经授权的访问：访问键未配置到数据库代理。"));
		} else if (!db.equals(login.get("d")) || !USER.equals(login.get("u")) || !PASSWORD.equals(login.get("p"))) {
			StandInHttp.reply(ex, 200, StandIns.error(401, "数据库代理登录失败：库、用户名或密码错误（" + login.get("u") + "@" + db + "）。"));
		} else {
			try (Connection cn = DriverManager.getConnection(JDBC + db, USER, PASSWORD)) {
				StandInHttp.reply(ex, 200, command(cn, req));
			} catch (SQLException e) {
				StandInHttp.reply(ex, 200, StandIns.error(500, e.getMessage()));
			}
		}
	}

	private static Object command(Connection cn, Map<?, ?> req) throws SQLException {
		Object command = req.get("command");
		if ("Test".equals(command) || "NetSpeedTest".equals(command)) {
			return StandIns.entityCommand(req, new String[0][]);
		}
		if ("GetDbType".equals(command)) {
			return StandIns.map("result", cn.getMetaData().getDatabaseProductName());
		}
		DatabaseMetaData meta = cn.getMetaData();
		if ("GetMetaList".equals(command)) {
			Map<String, Object> metas = new LinkedHashMap<String, Object>();
			try (ResultSet rs = meta.getTables(null, "public", "%", new String[] { "TABLE", "VIEW" })) {
				while (rs.next()) {
					metas.put(rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
				}
			}
			return StandIns.map("result", metas);
		}
		if ("GetTableInfo".equals(command)) {
			String name = (String) req.get("table_name");
			List<Map<String, Object>> fields = GetTable.getTableFields(meta, name, null, "public");
			if (fields.isEmpty()) {
				return StandIns.error(404, "表不存在：" + name);
			}
			Table table = new Table(name, '"', fields, GetTable.getPrimaryKeyFields(meta, name, null, "public"));
			List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < table.getFieldCount(); i++) {
				Column c = table.getField(i);
				props.add(StandIns.map("name", c.getName(), "label", c.getName(), "data_type", c.getDataType().toString(),
						"is_primary_key", c.isPrimaryKey(), "is_nullable", c.isNullable(), "index", i + 1));
			}
			return StandIns.map("result", StandIns.map("full_name", name, "name", name, "type", "TABLE", "title", name,
					"table_name", name, "properties", props));
		}
		return StandIns.error(501, "命令（" + command + "）未实现");
	}

	/** 访问键：集成云给出的原样密钥，或带代理用户时以默认密钥加密、内含 key 的登录信息 */
	private Map<?, ?> login(String query) throws IOException {
		List<String> lines = Files.exists(keyFile) ? Files.readAllLines(keyFile, StandardCharsets.UTF_8)
				: Collections.<String>emptyList();
		for (String line : lines) {
			String key = line.trim();
			try {
				key = (String) ((Map<?, ?>) Json.toObject(Cipher.decrypt(key))).get("key");
			} catch (RuntimeException e) {
				// 原样的密钥
			}
			try {
				return (Map<?, ?>) Json.toObject(Cipher.decrypt(query, key));
			} catch (RuntimeException e) {
				// 换下一个访问键
			}
		}
		return null;
	}
}
