package stubs.kingdee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.boot.HostLauncher;

/**
 * 替身：代替金蝶产品（K/3 Cloud、EAS、另一苍穹、数据库代理）；本类是四个替身共用的部分：远程连接器（EAS 连接器 sp 包、
 * 苍穹上的集成云连接器）共有的命令，以及按设置同时启动四个替身的入口（stubs/servers.sh）。
 */
public final class StandIns {

	private StandIns() {
	}

	/** 启动四个替身，各在设置给出的本机端口上，直到进程结束 */
	public static void main(String[] args) throws Exception {
		K3Cloud.start(port("ISC_K3CLOUD_PORT", "18901"));
		Eas.start(port("ISC_EAS_PORT", "18902"));
		Ierp.start(port("ISC_IERP_PORT", "18903"));
		DbProxy.start(port("ISC_DBPROXY_PORT", "18904"),
				setting("ISC_DBPROXY_KEYS", setting("ISC_SERVERS_DIR", "/tmp/isc-servers") + "/dbproxy-keys.txt"));
		System.out.println("kingdee stand-ins ready");
	}

	private static int port(String name, String def) {
		return Integer.parseInt(setting(name, def));
	}

	static String setting(String name, String def) {
		return HostLauncher.setting(name, def);
	}

	static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	/** 远程连接器的失败应答（RemoteContext 按 error_code/error_desc 报错） */
	static Map<String, Object> error(int code, String desc) {
		return map("error_code", code, "error_desc", desc);
	}

	/** 网速测试每次取回的 512KB 数据 */
	static String speedPayload() {
		char[] c = new char[512 * 1024];
		for (int i = 0; i < c.length; i++) {
			c[i] = (char) ('a' + i % 26);
		}
		return new String(c);
	}

	/**
	 * 远程连接器对登录后的命令的应答：连接测试、网速测试，以及按替身持有的实体（{全名, 标题, 表名, "字段:类型:标题"...}，
	 * 第一个字段为主键）答元数据列表和单个实体的元数据
	 */
	static Map<String, Object> entityCommand(Map<?, ?> req, String[][] entities) {
		Object command = req.get("command");
		if ("Test".equals(command)) {
			return map("result", Boolean.TRUE);
		}
		if ("NetSpeedTest".equals(command)) {
			return map("result", speedPayload());
		}
		if ("GetMetaList".equals(command)) {
			Map<String, Object> metas = new LinkedHashMap<String, Object>();
			for (String[] e : entities) {
				metas.put(e[0], "ENTITY");
			}
			return map("result", metas);
		}
		if ("GetEntityInfo".equals(command)) {
			for (String[] e : entities) {
				if (e[0].equals(req.get("name"))) {
					return map("result", Arrays.asList(entityInfo(e)));
				}
			}
			return error(404, "实体不存在：" + req.get("name"));
		}
		// Any other command, including ones that read or write business data, gets error 501 here,
		// while the real connectors also carry data operations.
		return error(501, "命令（" + command + "）未实现");
	}

	private static Map<String, Object> entityInfo(String[] e) {
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>();
		for (int i = 3; i < e.length; i++) {
			String[] f = e[i].split(":");
			props.add(map("name", f[0], "label", f[2], "data_type", f[1], "is_primary_key", i == 3, "is_nullable", i != 3,
					"index", i - 2));
		}
		String simple = e[0].substring(e[0].lastIndexOf('.') + 1);
		return map("full_name", e[0], "name", simple, "type", "ENTITY", "title", e[1], "table_name", e[2], "properties",
				props);
	}
}
