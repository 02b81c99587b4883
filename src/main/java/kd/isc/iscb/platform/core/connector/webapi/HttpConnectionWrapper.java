/*
 * Wraps a web API connection so that scripts reading its properties can reach the session and site
 * details as well as the configuration fields. The constructor loads extra key/value pairs from
 * the JSON in attr_e1, but only for configs whose attr5 is "@#is_custom_page". get() resolves a
 * name in order: the special names "$website", "Relogin" and "$session" come first, then real
 * fields of the config entity, and last the extra pairs.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class HttpConnectionWrapper extends ConnectionWrapper {
    private static final Log LOG = LogFactory.getLog(HttpConnectionWrapper.class);
    /**
     * Never null: it starts empty and is reset to empty if parsing fails.
     */
    private Map<String, Object> attr_e1 = new HashMap<>();

    public HttpConnectionWrapper(WebApiConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);

        try {
            if ("@#is_custom_page".equals(D.s(getConfig().get("attr5")))) {
                String attr_e1 = getConfig().getString("attr_e1");
                Object json = Json.toObject(attr_e1);
                // JSON that is not an object, such as an array or a bare value, is ignored, and
                // the map stays empty.
                if (json instanceof Map) {
                    this.attr_e1 = (Map<String, Object>) json;
                }
            }
        } catch (Throwable e) {
            // Any failure while reading or parsing leaves an empty map and logs the raw attr_e1
            // text, so construction itself does not fail.
            this.attr_e1 = new HashMap<>();
            LOG.warn("初始化attr_e1失败：" + getConfig().getString("attr_e1"), e);
        }

    }

    @Override
    public Object get(String property) {
        if ("$website".equals(property)) {
            return SessionCache.getWebsite(getConfig());
        }

        if ("Relogin".equals(property)) {
            // A new function object is created on each lookup; it is bound to this wrapper.
            return new ReloginFunction(this);
        }

        if ("$session".equals(property)) {
            return getSession();
        }

        DynamicObject cfg = getConfig();
        // Declared config fields take priority over attr_e1 keys of the same name. Example:
        // "token" is not a field but is an attr_e1 key, so it is read from the map, and an unknown
        // name yields null.
        if (cfg.getDataEntityType().getProperties().containsKey(property)) {
            return super.get(property);
        }
        return attr_e1.get(property);
    }

    private Object getSession() {
        try {
            WebApiConnectionFactory fac = (WebApiConnectionFactory) getFactory();
            // The login is served from the per-account cache and only runs when the cache has no
            // entry for this connection.
            Object session = SessionCache.getLoginInfo(getConfig(), fac.getLoginScript(), fac.getExtensions());
            return session;
        } catch (RuntimeException e) {
            // Runtime failures go through rewriteAndReturn before they are rethrown, so the caller
            // gets the exception it produces.
            throw rewriteAndReturn(e);
        }
    }

}
