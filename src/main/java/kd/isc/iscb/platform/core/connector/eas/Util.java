/*
 * Builds URLs, keys and encrypted requests for a remote server's proxy service, using the
 * connection fields of a config DynamicObject: host, port, protocol, data center, user, password
 * and service path. Keys come from two sources. generateEasKey hashes the connection fields with
 * the tenant, the account and an optional proxy user. generateKey hashes an admin password with
 * the algorithm that getAlgorithm asks the server for. deploy and pushPermission both query the
 * remote version and algorithm first, then encrypt their payload and post it asynchronously.
 */
package kd.isc.iscb.platform.core.connector.eas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.EncryptUtil;

import org.bouncycastle.crypto.digests.SM3Digest;

public class Util {

	/**
	 * Request parameter naming the remote operation; this class sends remote_deploy,
	 * push_permission or get_datacenters.
	 */
	private static final String PARAM_COMMAND = "command";

	private static final String FIELD_USER = "user";
	private static final String FIELD_SECRET = "password";
	private static final String FIELD_DATA_CENTER = "data_center";
	private static final String FIELD_SERVER_PORT = "server_port";
	private static final String FIELD_SERVER_IP = "server_ip";

	/**
	 * Requires a proxy user id greater than zero. Adds under "key" the same hash that generateURL
	 * uses as its cipher key for this config and user, then encrypts the whole map with Cipher's
	 * default key.
	 */
	public static String getEasAccessKey(DynamicObject cfg) {
		long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
		if (proxy_user_id <= 0) {
			throw new IscBizException(ResManager.loadKDString("必须指定“苍穹代理用户”才能生成访问键！", "Util_8", "isc-iscb-platform-core", new Object[0]));
		}
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(proxy_user_id, "bos_user");
		Map<String, String> info = ConnectorUtil.getThirdLoginInfo(cfg, user);
		info.put("key", generateEasKey(cfg, user));

		return Cipher.encrypt(Json.toString(info));
	}

	public static void save(DynamicObject obj) {
		ConnectorUtil.save(obj);
	}

	/**
	 * Joins the fields with '/' and returns the uppercase MD5 hex. Without a user the input is
	 * "host/port/user/dc/pk/tenant/account/". With a user it is "...account//userPk/password",
	 * doubled slash included. Changing any field, the tenant or the account changes the key.
	 */
	static String generateEasKey(DynamicObject cfg, DynamicObject user) {
		StringBuilder sb = new StringBuilder();

		sb.append(cfg.get("server_ip")).append('/');
		sb.append(cfg.get("server_port")).append('/');
		sb.append(cfg.get("user")).append('/');
		sb.append(cfg.get("data_center")).append('/');

		sb.append(cfg.getPkValue()).append('/');
		RequestContext ctx = RequestContext.get();
		sb.append(ctx.getTenantId()).append('/');
		sb.append(ctx.getAccountId()).append('/');
		// A null user (no proxy user configured) leaves the user part out of the hashed string,
		// giving a different key.
		if (user != null) { // 关联ERP/ISC用户
			sb.append('/').append(user.getPkValue());
			sb.append('/').append(user.get("password"));
		}
		return Hash.md5(sb.toString()).toUpperCase();
	}

	/**
	 * Each call gives a different URL because the timestamp "t" and the random UUID "r" go into
	 * the encrypted JSON along with the credentials.
	 */
	public static String generateURL(DynamicObject cfg) {
		StringBuilder url = generateURI(cfg);

		Map<String, Object> map = new HashMap<>();
		map.put("u", cfg.get(FIELD_USER));
		map.put("p", cfg.get(FIELD_SECRET));
		map.put("d", cfg.get(FIELD_DATA_CENTER));
		map.put("t", System.currentTimeMillis());
		map.put("r", UUID.randomUUID().toString());

		String json = Json.toString(map);
		DynamicObject user = getProxyUser(cfg);
		String key = generateEasKey(cfg, user);

		url.append(Cipher.encrypt(json, key));
		return url.toString();
	}

	/**
	 * Returns null when the proxy user id is zero or negative, unlike getEasAccessKey, which
	 * throws in that case.
	 */
	static DynamicObject getProxyUser(DynamicObject cfg) {
		DynamicObject user = null;
		long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
		if (proxy_user_id > 0) {
			user = BusinessDataServiceHelper.loadSingleFromCache(proxy_user_id, "bos_user");
		}
		return user;
	}

	public static StringBuilder generateURI(DynamicObject cfg) {
		StringBuilder url = new StringBuilder();

		String ip = D.s(cfg.get(FIELD_SERVER_IP));
		if (ip == null) {
			throw new IscBizException(ResManager.loadKDString("EAS服务器的“IP或域名”没有填写。", "Util_9", "isc-iscb-platform-core", new Object[0]));
		}
		String dc = D.s(cfg.get(FIELD_DATA_CENTER));
		if (dc == null) {
			throw new IscBizException(ResManager.loadKDString("EAS服务器的“数据中心”没有填写。","Util_10" ,"isc-iscb-platform-core" ,new Object[0]));
		}

		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(ip);
		int port = D.i(cfg.get(FIELD_SERVER_PORT));
		url.append(':').append(port);

		String serviceURI = getServiceURI(cfg);
		url.append(serviceURI)
		.append(dc)
		.append('?');
		return url;
	}
	
	/**
	 * Unlike generateURI, this skips the host and data-center checks and appends the raw port
	 * value; it ends in "<service>/version".
	 */
	public static String generateVersionURL(DynamicObject cfg) {
		StringBuilder url = new StringBuilder();
		
		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(cfg.get(FIELD_SERVER_IP));
		url.append(':').append(cfg.get(FIELD_SERVER_PORT));

		String serviceURI = getServiceURI(cfg);
		url.append(serviceURI)
		.append("/version");
		return url.toString();
	}
	
	/**
	 * An unset protocol falls back to "http".
	 */
	private static String getHttpProtocal(DynamicObject cfg) {
		String protocal = D.s(cfg.getString("http_protocal"));
		if(protocal == null) {
			protocal = "http";
		}
		return protocal;
	}
	
	/**
	 * Ensures a trailing slash so the data center or "version" can be appended directly; "/proxy"
	 * becomes "/proxy/".
	 */
	private static String getServiceURI(DynamicObject cfg) {
		String serviceURI = D.s(cfg.getString("eas_service"));
		if(serviceURI == null) {
			serviceURI = "/isc/proxy/";
		}
		if(!serviceURI.endsWith("/")) {
			serviceURI = serviceURI + "/";
		}
		return serviceURI;
	}
	
	/**
	 * The access key travels encrypted with the password-derived key. The query part "deploy.<q>"
	 * carries an MD5 of the server URL plus the access key, and a timestamp, encrypted with that
	 * same key.
	 */
	public static void deploy(DynamicObject cfg, String ierpServerURL, String password, PermissionMode mode) {
		String accessKey = getEasAccessKey(cfg);
		String key = generateKey(password,getAlgorithm(cfg));
		Map<String, Object> m = new HashMap<>();
		m.put("h", Hash.md5(ierpServerURL + accessKey));
		m.put("t", System.currentTimeMillis());
		String q = Cipher.encrypt(Json.toString(m), key);

		String url = generateURI(cfg)
						.append("deploy.")
						.append(q)
						.toString();

		Map<String, String> param = new HashMap<>();
		param.put(PARAM_COMMAND, "remote_deploy");
		param.put("ierp_server_url", ierpServerURL);
		param.put("access_key", Cipher.encrypt(accessKey, key));
		param.put("permission_mode", mode.toString());

		NetUtil.asyncHttpInvoke(url, param);
	}

	/**
	 * Bypasses the configured service path and calls the fixed /isc/queryEasInfo endpoint. The
	 * response must be a JSON array of strings.
	 */
	public static List<String> getDataCenterList(String protocal, String ip, String port) {
		if (StringUtil.isEmpty(protocal) || StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)) {
			throw new IscBizException(ResManager.loadKDString("协议，ip，端口不能为空", "Util_11", "isc-iscb-platform-core", new Object[0]));

		}
		String url = protocal + "://" + ip + ":" + port + "/isc/queryEasInfo/getDataCenterList";
		String s;
		try {
			s = NetUtil.httpRead(url, "UTF-8");
		} catch (Exception e) {
			throw new IscBizException(e);
		}
		List<String> dcs = JSON.parseObject(s, TypeReference.LIST_STRING);
		return dcs;
	}
	

	/**
	 * Versions below 6.0 get a message with the version number instead of a remote call. Either
	 * way, two fixed informational lines are appended.
	 */
	public static StringBuilder getConnectorInfo(DynamicObject dbLink){
		double version = getVersionFromRemote(dbLink);
		String ip = dbLink.getString(FIELD_SERVER_IP);
		String port = dbLink.getString(FIELD_SERVER_PORT);
		String protocal = dbLink.getString("http_protocal");
		StringBuilder res = new StringBuilder();
		if (StringUtil.isEmpty(protocal) || StringUtil.isEmpty(ip) || StringUtil.isEmpty(port)) {
			throw new IscBizException(ResManager.loadKDString("协议，ip，端口不能为空", "Util_11", "isc-iscb-platform-core", new Object[0]));
		}
		if(version < 6.0) {
			res.append(String.format(ResManager.loadKDString("当前EAS sp包版本为：%1$s，不支持查看sp包构建时间，请更新sp包。","Util_38",
                    "isc-iscb-platform-core", new Object[0]), version));
		}else {
			// Uses the fixed "/isc/proxy/" path, not the configured eas_service.
			String url = protocal + "://" + ip + ":" + port + "/isc/proxy/connector_info";
			try {
				res.append(NetUtil.httpRead(url, "UTF-8"));
			} catch (Exception e) {
				throw new IscBizException(ResManager.loadKDString("查看EAS sp包构建时间时发生异常", "Util_39", "isc-iscb-platform-core", new Object[0]),e);
			}
		}
		res.append('\n').append(ResManager.loadKDString("EAS sp包部署路径：eas\\server\\lib\\sp （isc-iscb-connector-eas.jar、isc-iscb-util.jar）","Util_41",
                "isc-iscb-platform-core", new Object[0]))
		.append('\n').append(ResManager.loadKDString("最新sp包下载路径：https://sp-download.example/article/146134","Util_40",
                "isc-iscb-platform-core", new Object[0]));
		return res;
	}

	/**
	 * The permission map is serialized to JSON and encrypted with the key derived from the admin
	 * password. It is sent to the URL from EasProxyContext.
	 */
	public static void pushPermission(DynamicObject cfg, Map<Object, Object> permission, String adminPassword) {
		String key = generateKey(adminPassword,getAlgorithm(cfg));
		String data = Cipher.encrypt(Json.toString(permission), key);
		String url = new EasProxyContext(cfg).getRemoteURL();
		Map<String, String> param = new HashMap<>();
		param.put(PARAM_COMMAND, "push_permission");
		param.put("data", data);
		NetUtil.asyncHttpInvoke(url, param);
	}

	/**
	 * The result list is whatever asyncHttpInvoke returns for the get_datacenters command.
	 */
	public static List<String> getDataCenters(String url) {
		Map<String, String> param = new HashMap<>();
		param.put(PARAM_COMMAND, "get_datacenters");
		return NetUtil.asyncHttpInvoke(url, param);
	}

	/**
	 * Always uses MD5, without asking the server which algorithm it expects.
	 */
	public static String generateKey(String password) {
		return generateKey(password,  "MD5");
	}

	/**
	 * An empty or null password yields Cipher.DEFAULT_KEY without hashing. A blank algorithm falls
	 * back to MD5. Otherwise the fixed prefix plus the password is hashed, so the server can only
	 * derive the same key if it uses the same prefix and algorithm.
	 */
	public static String generateKey(String password, String algorithm) {
		if (password == null || password.length() == 0) {
			return Cipher.DEFAULT_KEY;
		}
		if (StringUtil.isEmpty(algorithm)){
			algorithm = "MD5";
		}
		return encryptStr("00000000-0000-0000-0000-00000000000013B7DE7F" + password, algorithm);
	}

	/**
	 * Only "MD5", "SHA-256" and "SM3" are accepted, matched exactly and case-sensitively; any
	 * other name throws UnsupportedOperationException.
	 */
	public static String encryptStr(String sourceStr, String algorithm) {
		if ("MD5".equals(algorithm) || "SHA-256".equals(algorithm)) {
			return EncryptUtil.encrypt(sourceStr,algorithm);
		} else if ("SM3".equals(algorithm)) {
			return encrytStrBySm3(sourceStr);
		} else {
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持加密算法类型：%s", "Util_24", "isc-iscb-platform-core", new Object[0]), algorithm));
		}
	}

	/**
	 * Hashes the UTF-8 bytes with BouncyCastle's SM3. The 32-byte digest is returned
	 * Base64-encoded, not as hex like the other two algorithms.
	 */
	private static String encrytStrBySm3(String str){
		SM3Digest digest = new SM3Digest();
		byte[] resBuf = new byte[digest.getDigestSize()];
		byte[] srcBytes = str.getBytes(D.UTF_8);
		digest.update(srcBytes, 0, srcBytes.length);
		digest.doFinal(resBuf, 0);
		return new String(Base64.encode(resBuf),D.UTF_8);
	}

	/**
	 * Servers at version 4.0 or higher report their algorithm name through an encrypted response,
	 * which is decrypted with Cipher's default key. Older servers are assumed to use MD5.
	 */
	public static String getAlgorithm(DynamicObject cfg){
		double version = getVersionFromRemote(cfg);
		if (version >= 4.0) {
			String s = NetUtil.httpRead(getQueryPwdAlgorithmUrl(cfg), "UTF-8");
			try {
				return Cipher.decrypt(s);
			} catch (Throwable e) {
				throw new IscBizException(String.format(ResManager.loadKDString("查询EAS密码加密算法出错，EAS返回的原始报文为：%s","Util_36",
                        "isc-iscb-platform-core", new Object[0]),s), e);
			}
		}
		return "MD5";
	}

	/**
	 * Drops the entry held for this URL in ConnectorVersion before reading it again, so each call
	 * does a fresh lookup instead of reusing an earlier result.
	 */
	private static double getVersionFromRemote(DynamicObject cfg){
		String getVersionUrl = generateVersionURL(cfg);
		ConnectorVersion.remove(getVersionUrl);
		return ConnectorVersion.get(getVersionUrl);
	}

	private static String getQueryPwdAlgorithmUrl(DynamicObject cfg) {
		StringBuilder url = new StringBuilder();
		String protocal = getHttpProtocal(cfg);
		url.append(protocal).append("://").append(cfg.get(FIELD_SERVER_IP));
		url.append(':').append(cfg.get(FIELD_SERVER_PORT));
		url.append("/isc/queryEasInfo/getPwdEncrytAlgorithm?dc=").append(cfg.getString(FIELD_DATA_CENTER));
		return url.toString();
	}

	/**
	 * A null name passes. "bos_user" throws, while "a.b.User" passes, because only the presence of
	 * a dot is checked.
	 */
	public static void checkEntityName(String entityName) {
		if (entityName != null && !entityName.contains(".")) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("EAS实体全名应包含小数点【.】，而当前全名为%s，请检查数据源，可能是因为非EAS类型的数据源误配置了EAS连接，最常见的是将“预置当前苍穹”数据源误配置了EAS连接。", "Util_25",
							"isc-iscb-platform-core", new Object[0]), entityName));
		}
	}
}
