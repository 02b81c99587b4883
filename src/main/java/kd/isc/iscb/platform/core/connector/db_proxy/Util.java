/*
 * Builds the access key and the request URLs for a database proxy connector from one config
 * record. generateDbKey hashes the config's server, user, database and record id, the current
 * tenant and account, and optionally the proxy user, into an upper-case MD5 string.
 * getDbProxyAccessKey and generateURL both use that key. The first returns it bare or wraps it in
 * encrypted JSON with login info. The second uses it to encrypt the credentials appended to the
 * proxy URL, so both sides must derive the same key from the same inputs.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class Util {
    private static final String FIELD_SERVER_PORT = "server_port";
    private static final String FIELD_SERVER_IP = "server_ip";
    private static final String FIELD_SQL_DATABASE = "sql_database";

    public static String getDbProxyAccessKey(DynamicObject cfg) {
        DynamicObject user = getUserInfo(cfg, false);
        String key = generateDbKey(cfg, user);
        // With no proxy user configured, the bare hash is the access key and no login info or
        // server URL is sent.
        if (user == null) {
            return key;
        }

        Map<String, String> info = ConnectorUtil.getThirdLoginInfo(cfg, user);
        info.put("key", key);
        String lar = NetUtil.getLocalAddress();
        // The domain URL has "localhost" replaced by this machine's address, so the value handed
        // over names a host reachable from elsewhere.
        info.put("ierp_server_url", UrlService.getDomainContextUrl().replace("localhost", lar));

        return Cipher.encrypt(Json.toString(info));
    }

    public static DynamicObject getUserInfo(DynamicObject cfg, boolean userRequired) {
        long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
        // A zero or negative id counts as "no proxy user", and the user is loaded from cache as a
        // bos_user record.
        if (proxy_user_id > 0) {
            return BusinessDataServiceHelper.loadSingleFromCache(proxy_user_id, "bos_user");
        }
        if (userRequired) {
            throw new IscBizException(ResManager.loadKDString("必须指定“苍穹代理用户”才能生成访问键！", "Util_8",
                    "isc-iscb-platform-core", new Object[0]));
        }
        return null;
    }

    public static String generateDbKey(DynamicObject cfg, DynamicObject user) {
        StringBuilder sb = new StringBuilder();
        sb.append(cfg.get(FIELD_SERVER_IP)).append('/');
        sb.append(cfg.get(FIELD_SERVER_PORT)).append('/');
        sb.append(cfg.get("user")).append('/');
        sb.append(cfg.get(FIELD_SQL_DATABASE)).append('/');
        // Each config segment ends with '/', so without a user the input looks like
        // ip/port/user/db/pk/tenant/account/ and the user part then adds "//userId/password".
        sb.append(cfg.getPkValue()).append('/');

        RequestContext ctx = RequestContext.get();
        sb.append(ctx.getTenantId()).append('/');
        sb.append(ctx.getAccountId()).append('/');
        if (user != null) {
            sb.append('/').append(user.getPkValue());
            sb.append('/').append(user.get("password"));
        }
        // Any change to the fields or their order here changes every key and URL derived from it.
        String key = Hash.md5(sb.toString()).toUpperCase();
        return key;
    }

    public static String generateVersionURL(DynamicObject cfg) {
        StringBuilder url = new StringBuilder();
        String protocal = getHttpProtocal(cfg);
        url.append(protocal).append("://").append(cfg.get(FIELD_SERVER_IP));
        url.append(':').append(cfg.get(FIELD_SERVER_PORT));
        url.append("/isc/proxy/version");
        return url.toString();
    }

    public static String generateURL(DynamicObject cfg) {
        StringBuilder url = new StringBuilder();
        String protocal = getHttpProtocal(cfg);
        url.append(protocal).append("://").append(cfg.get(FIELD_SERVER_IP));
        url.append(':').append(cfg.get(FIELD_SERVER_PORT));
        url.append("/isc/proxy/").append(cfg.get(FIELD_SQL_DATABASE)).append('?');

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("u", cfg.get("user"));
        map.put("p", cfg.get("password"));
        map.put("d", cfg.get(FIELD_SQL_DATABASE));
        // The current time and a random UUID make each generated URL's ciphertext different, even
        // for identical credentials.
        map.put("t", System.currentTimeMillis());
        map.put("r", UUID.randomUUID().toString());

        String json = Json.toString(map);
        DynamicObject user = getUserInfo(cfg, false);
        String key = generateDbKey(cfg, user);
        // The user block is encrypted with the same key as getDbProxyAccessKey, so a password
        // change on the proxy user changes it too.
        url.append(Cipher.encrypt(json, key));
        return url.toString();
    }

    private static String getHttpProtocal(DynamicObject cfg) {
        String protocal = D.s(cfg.getString("http_protocal"));
        // When the value for http_protocal comes back null, plain http is used.
        if (protocal == null) {
            protocal = "http";
        }
        return protocal;
    }
}
