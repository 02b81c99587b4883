/*
 * Caches connector versions per query URL. get reads the URL once and caches the parsed result.
 * read returns null only when the HTTP read throws; get then returns 1.0 without caching, so a
 * later call retries. An empty response or unparsable text is cached as 1.0. remove drops an entry
 * so the next get reads again.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 远程连接器（EAS连接器sp包、数据库代理）的版本号缓存，按版本查询地址缓存
 */
public final class ConnectorVersion {

	/** 没有版本查询服务的早期连接器 */
	private static final double INITIAL_VERSION = 1.0;

	private static final ConcurrentHashMap<String, Double> versions = new ConcurrentHashMap<String, Double>();

	private static final Log logger = LogFactory.getLog(ConnectorVersion.class);

	private ConnectorVersion() {
	}

	/**
	 * @param url 远程连接器的版本查询地址
	 * @return 连接器版本号
	 */
	public static double get(String url) {
		Double version = versions.get(url);
		if (version == null) {
			version = read(url);
			if (version == null) {
				return INITIAL_VERSION;
			}
			versions.put(url, version);
		}
		return version;
	}

	public static void remove(String url) {
		versions.remove(url);
	}

	/**
	 * @return 版本号；读取失败时为 null（不缓存，下次重新读取）
	 */
	private static Double read(String url) {
		String text;
		try {
			text = D.s(NetUtil.httpRead(url, "UTF-8"));
		} catch (Exception e) {
			logger.warn("读取连接器版本失败，按早期版本处理：" + url, e);
			return null;
		}
		if (text == null) {
			return INITIAL_VERSION;
		}
		text = text.trim();
		// Strips surrounding quotes, so a JSON string body "2.1" with its quotes still parses as
		// 2.1.
		if (text.length() > 1 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
			text = text.substring(1, text.length() - 1);
		}
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			logger.warn("连接器返回的版本号无法识别，按早期版本处理：" + text);
			return INITIAL_VERSION;
		}
	}
}
