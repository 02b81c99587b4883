/*
 * Resolves a bos_user record from a string that may be a user id, number or username, and builds a
 * request context for that user in the current account and tenant.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 代理用户：按用户ID、编码或用户名找到苍穹用户，并以其身份创建请求上下文。
 */
public class ProxyUserUtil {

    private static final String BOS_USER = "bos_user";

    private ProxyUserUtil() {
    }

    public static RequestContext createRequestContext(RequestContext current, String proxy_user) {
        // Throws IscBizException when no user matches, so a context is never built for an unknown
        // user.
        Map<String, Object> user = get(proxy_user);
        return ContextUtil.createRequestContext(current.getAccountId(), current.getTenantId(),
                String.valueOf(user.get("id")), (String) user.get("name"));
    }

    /**
     * @return 用户的 id、number、name
     */
    public static Map<String, Object> get(String user) {
        // Lookup order is id, then number, then username, and the first match wins; a numeric
        // number that is also another user's id therefore resolves to the user with that id.
        DynamicObject obj = null;
        if (isNumeric(user)) {
            obj = query(new QFilter("id", "=", Long.parseLong(user)));
        }
        if (obj == null) {
            obj = query(new QFilter("number", "=", user));
        }
        if (obj == null) {
            obj = query(new QFilter("username", "=", user));
        }
        if (obj == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("找不到代理用户：%s", "ProxyUserUtil_0",
                    "isc-iscb-platform-core"), user));
        }
        Map<String, Object> map = new HashMap<String, Object>(4);
        map.put("id", obj.get("id"));
        map.put("number", obj.getString("number"));
        map.put("name", obj.getString("name"));
        return map;
    }

    private static DynamicObject query(QFilter filter) {
        return QueryServiceHelper.queryOne(BOS_USER, "id,number,name", new QFilter[]{filter});
    }

    private static boolean isNumeric(String s) {
        // Any string of at most 18 digits fits in a long, so Long.parseLong below cannot overflow;
        // longer or non-digit strings skip the id lookup.
        if (s == null || s.isEmpty() || s.length() > 18) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
