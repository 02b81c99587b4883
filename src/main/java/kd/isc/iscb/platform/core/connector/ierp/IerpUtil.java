/*
 * Builds the credentials, keys and encrypted payloads that let this side talk to a remote server
 * whose address and login come from a connection config record. The main paths are: deploying and
 * undeploying a remote package, pushing permissions, checking and running environment init, and
 * building a service URL with an access token. Most operations derive a symmetric key, either from
 * the config and the current request context (generateIerpKey) or from an admin password salted by
 * the remote side (generateEncodeKey), and encrypt JSON with it before sending. Access tokens are
 * kept in a shared cache keyed by a hash of the login info, so getThirdAccessToken and
 * removeThirdAccessToken must compute the same key.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.client.RemoteSystem;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * kd.isc.iscb.platform.core.connector.ierp.IerpUtil
 */
public class IerpUtil {

    /**
     * Column names of the connection config record, read by several methods below; renaming one
     * changes the derived keys and URLs.
     */
    private static final String FIELD_WEB_APP = "web_app";
    private static final String FIELD_SERVER_PORT = "server_port";
    private static final String FIELD_SERVER_IP = "server_ip";
    private static final String FIELD_TENANT = "tenant";
    private static final String FIELD_USER = "user";
    private static final String FIELD_SECRET = "password";
    private static final String FIELD_ACCOUNT = "account";
    private static final String PARAM_COMMAND = "command";
    private static final String FIELD_APP_ID = "appId";

    public static void deploy(DynamicObject cfg, String ierpServerURL, String password, PermissionMode mode) {
        // 生成远程请求 URL
        IerpProxyContext ctx = new IerpProxyContext(cfg);
        // The remote URL and the encode key both come from the same proxy context, so deploy talks
        // to the server that supplied the salt.
        String url = ctx.getRemoteURL();
        // 生成远程服务器访问密钥
        String accessKey = getIerpAccessKey(cfg);
        // 生成 checkContent
        String key = generateEncodeKey(ctx, cfg.getString(FIELD_APP_ID), password);
        Map<String, Object> m = new HashMap<>();
        // The check content binds the target server URL to the access key and a timestamp,
        // encrypted with the password-derived key, so the receiver must derive the same key to
        // read it.
        m.put("h", Hash.md5(ierpServerURL + accessKey));
        m.put("t", System.currentTimeMillis());
        String q = Cipher.encrypt(Json.toString(m), key);
        // 构造远程调用参数
        Map<String, String> params = new HashMap<>();
        params.put(PARAM_COMMAND, "remote_deploy");
        params.put("ierp_server_url", ierpServerURL);
        // The access key is sent encrypted with the same password-derived key as check_content.
        params.put("access_key", Cipher.encrypt(accessKey, key));
        params.put("permission_mode", mode.toString());
        params.put(FIELD_APP_ID, cfg.getString(FIELD_APP_ID));
        params.put("check_content", q);

        // A fresh random salt per call, so sql_key_hash differs on every deploy even for the same
        // context key; the salt travels next to the hash.
        String salt = UUID.randomUUID().toString();
        params.put("sql_key_salt", salt);
        params.put("sql_key_hash", D.s(Hash.mur64((salt + ctx.getKey()).getBytes(StandardCharsets.UTF_8))));

        // 提交远程调用
        NetUtil.asyncHttpInvoke(url, params);
    }

    private static final Log logger = LogFactory.getLog(IerpUtil.class);
    /**
     * Throws IscBizException on an empty password. Otherwise it asks the remote side (command
     * get_something) for a salt and derives the key from password and salt. If no salt comes back,
     * or derivation throws, it falls back to EncryptUtils.encryptPSW(password), which is computed
     * before the remote call for that reason.
     */
    public static String generateEncodeKey(IerpProxyContext ctx, String appId, String password) {
        if (StringUtil.isEmpty(password)) {
            throw new IscBizException(ResManager.loadKDString("开放应用密码不允许为空", "IerpUtil_0", "isc-iscb-platform-core"));
        }
        String pwd = EncryptUtils.encryptPSW(password);
        Map<String, Object> params = new HashMap<>();
        params.put(FIELD_APP_ID, appId);
        params.put(PARAM_COMMAND, "get_something");
        String salt = D.s(ctx.invoke(params));
        try {
            return salt != null ? PasswordEncryptUtil.getEncryptedPassword(password, salt) : pwd;
        } catch (Exception e) {
            logger.warn("加密失败，原因：" + e.getMessage(), e);
            return pwd;
        }
    }

    /**
     * 根据配置信息生成和集成云部署至苍穹的安装包连接器的通信 URL
     */
    public static String generateURL(DynamicObject cfg) {
        // 生成请求 URI
        StringBuilder url = generateURI(cfg);

        // 生成访问密钥
        Map<String, Object> map = new HashMap<>();
        // The payload carries user, password, account, tenant and a millisecond timestamp, and is
        // encrypted with generateIerpKey. getProxyUser throws IllegalArgumentException when no
        // valid proxy user is set.
        map.put("u", cfg.get(FIELD_USER));
        map.put("p", cfg.get(FIELD_SECRET));
        map.put("account", cfg.get(FIELD_ACCOUNT));
        map.put("tenant", cfg.get(FIELD_TENANT));
        map.put("t", System.currentTimeMillis());
        String json = Json.toString(map);
        DynamicObject user = getProxyUser(cfg);
        String key = generateIerpKey(cfg, user);
        url.append("&key=").append(Cipher.encrypt(json, key));

        return url.toString();
    }

    /**
     * 生成请求 URI
     */
    public static StringBuilder generateURI(DynamicObject cfg) {
        StringBuilder uri = getConnectorContextUrl(cfg);
        try {
            String token = getThirdAccessToken(cfg);
            uri.append("/kapi").append("/app/iscb/IscServiceDispatcher").append("?access_token=").append(token);
        } catch (Exception e) {
            String message = StringUtil.getMessage(e);
            // On a wrong-login message the token was never appended, so uri still holds only the
            // base context URL, which is what getAccountName needs to query the data centers. Any
            // other failure is wrapped in IscBizException unchanged.
            if (message.contains("用户名或密码错误")) {
                String accountId = D.s(cfg.get("account"));
                String accountName = getAccountName(uri.toString(), accountId);
                throw new IscBizException(String.format(ResManager.loadKDString("账套：%1$s（%2$s）登录失败，请检查集成云“连接配置”上登记的代理用户或密码是否正确。", "IerpUtil_6", "isc-iscb-platform-core"), accountId, accountName), e);
            }
            throw new IscBizException(e);
        }
        return uri;
    }

    /**
     * 获取账套ID对应的账套名称
     */
    public static String getAccountName(String ierpServerUrl, String accountId) {
        try {
            // A single trailing slash is dropped so the path is not doubled.
            if (ierpServerUrl.endsWith("/")) {
                ierpServerUrl = ierpServerUrl.substring(0, ierpServerUrl.length() - 1);
            }
            String fullUrl = ierpServerUrl + "/auth/getAllDatacenters.do";
            return getAccountNameFromRemote(accountId, fullUrl);
        } catch (Exception e) {
            // Any failure here, including an unreachable server or an unexpected response shape,
            // gives "unknown", so the caller's login error message is still produced.
            logger.warn("找不到账套ID：" + accountId + "对应的账套名称。", e);
            return "unknown";
        }
    }

    private static String getAccountNameFromRemote(String accountId, String fullUrl) throws IOException {
        Reader reader = NetUtil.httpGet(fullUrl, "utf-8");
        try {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> dataCenters = (List<Map<String, Object>>) Json.toObject(reader);
            for (Map<String, Object> dataCenter : dataCenters) {
                if (accountId.equals(dataCenter.get("accountId"))) {
                    return D.s(dataCenter.get("accountName"));
                }
            }
            return "unknown";
        } finally {
            // The reader is closed on every path, including a ClassCastException from an
            // unexpected body.
            DbUtil.close(reader);
        }
    }

    /**
     * 生成连接器上下文 URL
     */
    private static StringBuilder getConnectorContextUrl(DynamicObject cfg) {
        StringBuilder uri = new StringBuilder();
        // The column is spelled "http_protocal"; a missing value gives "http".
        String protocol = D.s(cfg.getString("http_protocal"));
        if (protocol == null) {
            protocol = "http";
        }
        uri.append(protocol).append("://").append(cfg.get(FIELD_SERVER_IP));
        int port = D.i(cfg.get(FIELD_SERVER_PORT));
        if (port != 0) {
            uri.append(':').append(port);
        }
        String web = D.s(cfg.get(FIELD_WEB_APP));
        if (web != null) {
            uri.append(web);
        }
        return uri;
    }


    /**
     * 生成一个与指定部署了苍穹的集成云的安装包连接通信的密钥
     */
    public static String getIerpAccessKey(DynamicObject cfg) {
        long proxyUserId = cfg.getLong("ierp_proxy_user_id");
        // Zero or a negative id means no proxy user is set; this check throws IscBizException,
        // while getProxyUser throws IllegalArgumentException for the same case.
        if (proxyUserId <= 0) {
            throw new IscBizException(ResManager.loadKDString("必须指定“苍穹代理用户”才能生成访问键！", "IerpUtil_4", "isc-iscb-platform-core"));
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(proxyUserId, "bos_user");
        // Uses ConnectorUtil's login info, not the local getThirdLoginInfo, then adds the
        // generateIerpKey result before encrypting the whole map with Cipher's default key.
        Map<String, String> info = ConnectorUtil.getThirdLoginInfo(cfg, user);
        info.put("key", generateIerpKey(cfg, user));
        return Cipher.encrypt(Json.toString(info));
    }

    public static String generateIerpKey(DynamicObject cfg, DynamicObject user) {
        StringBuilder sb = new StringBuilder();
        // The key hashes server address, port, user, account, tenant, web app and config id
        // together with the current request's tenant and account. Any change to these, or calling
        // from a different tenant or account, gives a different key. The result is an uppercase
        // MD5 hex string.
        sb.append(cfg.get(FIELD_SERVER_IP)).append('/');
        sb.append(cfg.get(FIELD_SERVER_PORT)).append('/');
        sb.append(cfg.get(FIELD_USER)).append('/');
        sb.append(cfg.get(FIELD_ACCOUNT)).append('/');
        sb.append(cfg.get(FIELD_TENANT)).append('/');
        sb.append(cfg.get(FIELD_WEB_APP)).append('/');
        sb.append(cfg.getPkValue()).append('/');
        RequestContext ctx = RequestContext.get();
        sb.append(ctx.getTenantId()).append('/');
        sb.append(ctx.getAccountId()).append('/');
        if (user != null) {
            // When a user is given, its id follows an extra slash, so a user-bound key never
            // equals the key made for the same config without a user.
            sb.append('/').append(user.getPkValue());
        }
        return Hash.md5(sb.toString()).toUpperCase();
    }

    /**
     * 推送权限配置到苍穹
     */
    @SuppressWarnings("unchecked")
    public static void pushPermission(DynamicObject cfg, Map<Object, Object> permission, String adminPassword) {
        String accessKey = getIerpAccessKey(cfg);
        // The access key is decrypted, tagged with "account,tenant" (the same format as
        // getAccountKey), and re-encrypted. That encrypted string is then used as the cipher key
        // for the permission data.
        Map<String, String> info = (Map<String, String>) Json.toObject(Cipher.decrypt(accessKey));
        info.put("current_data_center", cfg.getString(FIELD_ACCOUNT) + "," + cfg.getString(FIELD_TENANT));
        accessKey = Cipher.encrypt(Json.toString(info));
        String data = Cipher.encrypt(Json.toString(permission), accessKey);
        String url = new IerpProxyContext(cfg).getRemoteURL();
        Map<String, String> param = new HashMap<String, String>();
        param.put(PARAM_COMMAND, "push_permission");
        param.put("data", data);
        // Fire-and-forget: no result or error from the remote side reaches the caller.
        NetUtil.asyncHttpInvoke(url, param);
    }

    /**
     * Shared token cache used by getThirdAccessToken and removeThirdAccessToken; entries live at
     * most 30 minutes.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ierp.connector");

    public static String getThirdAccessToken(DynamicObject cfg) {
        DynamicObject proxyUser = getProxyUser(cfg);
        Map<String, String> info = getThirdLoginInfo(cfg, proxyUser);
        String key = getKey(info);
        // A cached token is returned without any remote call.
        String accessToken = (String) cache.get(key);
        if (accessToken != null) {
            return accessToken;
        }
        Map<String, Object> data = ConnectorCallback.getNewAccessTokenData(info);
        long expireTime = D.l(data.get("expire_time"));
        long nowTime = System.currentTimeMillis();
        // The cache lifetime defaults to 1800 seconds. A future expire_time shortens it to the
        // remaining seconds, capped at 1800: expiring in 7200 s gives 1800, and expiring in 600 s
        // gives 600. A missing or zero expire_time keeps 1800; a past one is logged and also keeps
        // 1800.
        long validTimeSeconds = 30 * 60L;
        if (expireTime > 0 && expireTime > nowTime) {
            validTimeSeconds = (expireTime - nowTime) / 1000;
            validTimeSeconds = validTimeSeconds > 30 * 60 ? 30 * 60 : validTimeSeconds;
        } else if (expireTime > 0) {
            logger.error(String.format("IerpUtil.getThirdAccessToken方法：远端苍穹返回的过期时间小于当前时间，远端返回的是：%s，但是当前时间是：%s", expireTime, nowTime));
        }
        accessToken = D.s(data.get("access_token"));
        cache.put(key, accessToken, (int) validTimeSeconds);
        return accessToken;
    }

    /**
     * The key hashes user, account, tenant, app id, app secret, server URL and password, so a
     * change to any of them misses the old cached token rather than reusing it.
     */
    private static String getKey(Map<String, String> info) {
        // 对info进行处理，生成key值
        return Hash.mur2digital32(new Object[]{info.get("user"), info.get("accountId"), info.get("tenantid"), info.get("appId"),
                info.get("appSecuret"), info.get("ierp_server_url"), info.get("password")});
    }

    public static void removeThirdAccessToken(DynamicObject cfg) {
        DynamicObject proxyUser = getProxyUser(cfg);
        Map<String, String> info = getThirdLoginInfo(cfg, proxyUser);
        // Clears the token on the callback side as well as in the local cache, so the next
        // getThirdAccessToken requests a new one.
        ConnectorCallback.removeAccessToken(info);
        String key = getKey(info);
        cache.remove(key);
    }

    public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject proxyUser) {
        Map<String, String> info = new HashMap<>();
        String appId = cfg.getString("appid");
        String appSecret = cfg.getString("appsecret");
        info.put(FIELD_APP_ID, appId);
        info.put("appSecuret", appSecret);
        info.put("accountId", cfg.getString(FIELD_ACCOUNT));
        info.put("tenantid", cfg.getString(FIELD_TENANT));
        info.put("language", cfg.getString("icid"));
        info.put("clusterName", Instance.getClusterName());
        String user = cfg.getString(FIELD_USER);
        info.put("user", user);
        // An all-digit user is a mobile number, one with "@" is an email, and anything else is a
        // user name.
        info.put("usertype", D.isLong(user) ? "Mobile" : (user.contains("@") ? "Email" : "UserName"));
        info.put("connection_id", cfg.getPkValue().toString());
        info.put("connection_number", cfg.getString("number"));
        info.put("isc_hub", ConnectorUtil.getIscHub(cfg));
        info.put("isc_local_ip", NetUtil.getLocalAddress());
        info.put("ierp_server_url", getConnectorContextUrl(cfg).toString());
        // proxyUser must not be null here, because its primary key is read.
        info.put("proxyUser", D.s(proxyUser.getPkValue()));

        // Password and login type "2" are sent only when ConnectorUtil requires a password; when
        // they are absent, the cache key from getKey uses a null password.
        if (ConnectorUtil.passwordRequired()) {
            info.put("password", cfg.getString("newpwd"));
            info.put("logintype", "2");
        }
        return info;
    }

    public static DynamicObject getProxyUser(DynamicObject cfg) {
        long proxyUserId = cfg.getLong("ierp_proxy_user_id");
        // Fails both when no id is set and when the id no longer matches a bos_user record.
        if (proxyUserId <= 0 || !QueryServiceHelper.exists("bos_user", proxyUserId)) {
            throw new IllegalArgumentException(ResManager.loadKDString("未指定当前苍穹代理用户或用户不存在！", "IerpUtil_5", "isc-iscb-platform-core"));
        }
        return BusinessDataServiceHelper.loadSingleFromCache(proxyUserId, "bos_user");
    }

    public static String getAccountKey() {
        // Returns "accountId,tenantId" for the current request, the same order as
        // current_data_center in pushPermission.
        return RequestContext.get().getAccountId() + "," + RequestContext.get().getTenantId();
    }

    public static void undeploy(DynamicObject cfg, IerpProxyContext ctx, String iscHub, String ierpServerURL, String adminPassword) {
        Map<String, Object> params = new HashMap<>();
        params.put(PARAM_COMMAND, "remote_undeploy");
        params.put(FIELD_APP_ID, cfg.getString(FIELD_APP_ID));
        params.put("isc_hub", iscHub);
        params.put("check_content", getCheckContent(cfg, ctx, ierpServerURL, adminPassword));
        // Unlike deploy, this call is synchronous through the proxy context, so a remote failure
        // reaches the caller.
        ctx.invoke(params);
    }

    /**
     * Builds the same check content as deploy: MD5 of server URL plus access key, with a
     * timestamp, encrypted with the password-derived key.
     */
    private static String getCheckContent(DynamicObject cfg, IerpProxyContext ctx, String ierpServerURL, String password) {
        // 生成远程服务器访问密钥
        String accessKey = getIerpAccessKey(cfg);
        // 生成 checkContent
        String key = generateEncodeKey(ctx, cfg.getString(FIELD_APP_ID), password);
        Map<String, Object> m = new HashMap<>();
        m.put("h", Hash.md5(ierpServerURL + accessKey));
        m.put("t", System.currentTimeMillis());
        return Cipher.encrypt(Json.toString(m), key);
    }

    /**
     * 检查远端初始化状态
     */
    public static Map<String, InitResult> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
        DynamicObject cfg = cn.getConfig();
        IerpProxyContext ctx = new IerpProxyContext(cfg);
        String appId = cfg.getString(FIELD_APP_ID);
        // The init data is encrypted with the password-derived key; the reply is JSON mapping each
        // bill to its InitResult.
        String encryptData = encryptData(ctx, appId, adminPassword, data);
        return JSON.parseObject(RemoteSystem.checkInitState(ctx, encryptData, appId), new TypeReference<Map<String, InitResult>>() {
        });
    }

    /**
     * 引入环境
     *
     * @param cn            连接
     * @param data          单据数据
     * @param adminPassword 用于生成加密密钥的密码
     * @return 各单据引入结果
     */
    public static Map<String, InitResult> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
        DynamicObject cfg = cn.getConfig();
        IerpProxyContext ctx = new IerpProxyContext(cfg);
        String appId = cfg.getString(FIELD_APP_ID);
        // Same encryption and reply parsing as checkInitState; only the remote call differs.
        String encryptData = encryptData(ctx, appId, adminPassword, data);
        return JSON.parseObject(RemoteSystem.initEnv(ctx, encryptData, appId), new TypeReference<Map<String, InitResult>>() {
        });
    }

    /**
     * 对传递给苍穹的数据进行加密
     *
     * @param ctx           远端苍穹信息
     * @param appId         集成云应用ID
     * @param adminPassword 用于生成加密密钥的密码
     * @param data          单据数据
     * @return 加密之后的数据
     */
    private static String encryptData(IerpProxyContext ctx, String appId, String adminPassword, Map<String, Object> data) {
        // A remote salt call happens on each encryption, so every checkInitState or initEnv call
        // makes two remote requests.
        String key = generateEncodeKey(ctx, appId, adminPassword);
        // 生成json的时候，不丢弃null值
        String encryptData = Cipher.encrypt(JSON.toJSONString(data, new SerializerFeature[]{SerializerFeature.WriteMapNullValue}), key);
        return encryptData;
    }
}
