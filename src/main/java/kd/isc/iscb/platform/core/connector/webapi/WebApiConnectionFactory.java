/*
 * Runs Web API connections through scripts supplied as text. bindScript compiles the login,
 * invoke, test and refresh scripts and builds the extension map, so it must run before test,
 * callService or generateCtx use those fields. Each call gets login info from SessionCache with
 * the login script and extensions, then builds a variable map from the config and that session. It
 * adds call-specific entries and evaluates the matching script. The metadata, query, data, event,
 * deployment and permission operations here throw UnsupportedOperationException, while
 * getMetaList, the supports checks and hasMetaData return empty or false.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.context.CompositeContext;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.context.MapContext;
import kd.isc.iscb.util.script.core.Identifier;

public class WebApiConnectionFactory implements ExtensibleConnectionFactory {
    private Script loginScript;
    private Script invokeScript;
    private Script testScript;
    private Script refreshScript;
    /**
     * Keyed by each extension Identifier's name(); handed to SessionCache both for login and for
     * building the script context, and an empty map when no extension list was given.
     */
    private Map<String, Object> extensions;

    static {
        // Runs Functions.init once when the class is loaded, before any instance can compile or
        // evaluate scripts.
        Functions.init();
    }

    /**
     * Compiles in the order login, invoke, test, refresh and only then builds extensions, so if a
     * later compile throws, the earlier fields already hold their new scripts and the extension
     * map is left as it was.
     */
    public void bindScript(String loginScript, String refreshScript, String invokeScript, String testScript,
            String script_extension) {
        this.loginScript = Script.compile(loginScript);
        this.invokeScript = Script.compile(invokeScript);
        this.testScript = Script.compile(testScript);
        this.refreshScript = Script.compile(refreshScript);
        initExtensions(script_extension);
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public Script getLoginScript() {
        return loginScript;
    }

    protected Script getInvokeScript() {
        return invokeScript;
    }

    protected Script getTestScript() {
        return testScript;
    }

    /**
     * Splits the list on ';' and skips each segment for which D.s yields null. Every remaining
     * class is instantiated by reflection and cast to Identifier, so a class that is not one fails
     * with ClassCastException. Two classes with the same name() keep one entry, the later instance
     * in the earlier position of the LinkedHashMap. The map is wrapped as unmodifiable before
     * being published through getExtensions.
     */
    private void initExtensions(String script_extension) {
        if (script_extension == null) {
            extensions = Collections.emptyMap();
        } else {
            Map<String, Object> extensions = new LinkedHashMap<String, Object>();
            for (String c : script_extension.split(";")) {
                String cls = D.s(c);
                if (cls != null) {
                    Identifier obj = (Identifier)ReflectionUtil.newInstance(cls);
                    extensions.put(obj.name(), obj);
                }
            }
            this.extensions = Collections.unmodifiableMap(extensions);
        }
    }

    /**
     * Checks the test script first, so a missing script fails before any login is attempted. The
     * test script's result is discarded, and the test succeeds only if evaluation raises no
     * exception.
     */
    public void test(ConnectionWrapper cn) {
        DynamicObject cfg = cn.getConfig();
        checkWebApiTestScript(cfg, this.getClass());

        Object session = SessionCache.getLoginInfo(cfg, loginScript, extensions);
        Map<String, Object> ctx = SessionCache.createContext(cfg, session, extensions);
        // Added after createContext, so it replaces any Relogin entry that createContext may have
        // put in the map.
        ctx.put("Relogin", new ReloginFunction(cn));
        testScript.eval(ctx);
    }

    /**
     * Loads the isc_connection_type record whose number equals the config's database_type. The
     * check fails only when the passed class's canonical name equals that record's factory_class
     * and its test_script_tag is empty. A type registered with another factory class is therefore
     * never rejected here.
     */
    public static void checkWebApiTestScript(DynamicObject cfg, Class<?> c) {
        String type = cfg.getString("database_type");
        DynamicObject connType = BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type",
                "factory_class, test_script_tag", QFilterUtil.builder().put("number", "=", type).build());

        if (c.getCanonicalName().equals(connType.getString("factory_class")) &&
                StringUtil.isEmpty(connType.getString("test_script_tag"))) {
            throw new KDBizException(ResManager.loadKDString("测试脚本为空", "WebApiConnectionFactory_0",
                    "isc-iscb-platform-core", new Object[0]));
        }
    }

    public Script getRefreshScript() {
        return refreshScript;
    }

    /**
     * Any exception is first given to ConnectionWrapper.rewrite together with the connection and
     * then rethrown. Callers receive it only after the connection has had that chance to act on
     * it.
     */
    @Override
    public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
        try {
            DynamicObject cfg = cn.getConfig();
            Object session = SessionCache.getLoginInfo(cfg, loginScript, extensions);
            Map<String, Object> ctx = newContext(cfg, service, params, proxyUser, session);
            ctx.put("Relogin", new ReloginFunction(cn));
            return invokeScript.eval(ctx);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    /**
     * Builds the same base context as test and callService, but without Relogin or the $service,
     * $params and $proxy_user entries.
     */
    public Map<String, Object> generateCtx(DynamicObject cfg) {
        Object session = SessionCache.getLoginInfo(cfg, loginScript, extensions);
        return SessionCache.createContext(cfg, session, extensions);
    }

    private Map<String, Object> newContext(
            DynamicObject cfg, String service, Map<String, Object> params, String proxyUser, Object session) {
        Map<String, Object> ctx = SessionCache.createContext(cfg, session, extensions);
        // Service templating is applied only when the config's attr9 holds exactly
        // "dynamic_url_enabled"; otherwise the service string is passed through as given.
        if ("dynamic_url_enabled".equals(cfg.get("attr9"))) {
            service = transform(service, ctx, params);
        }
        // Set after createContext, so these three keys replace any same-named values from the
        // session context.
        ctx.put("$service", service);
        ctx.put("$params", params);
        ctx.put("$proxy_user", proxyUser);
        return ctx;
    }

    /**
     * Templating runs only when "#{" occurs after index 0 and before the first '}'. For
     * "orders/#{id}", i is 7 and j is 11, so the string is formatted. A service that begins with
     * "#{" (i is 0) or has no '}' is returned unchanged. Placeholders are resolved against both
     * the call parameters and the session context.
     */
    private String transform(String service, Map<String, Object> ctx, Map<String, Object> params) {
        int i = service.indexOf("#{");
        int j = service.indexOf('}');
        if (i > 0 && i < j) {
            Context sctx = new CompositeContext(new Context[]{new MapContext(params), new MapContext(ctx)});
            Format fm = Format.parse(service, new HashMap<>(1));
            return fm.translate(sctx);
        }
        return service;
    }

    /**
     * Each call returns a new wrapper that holds this factory and the given config.
     */
    public ConnectionWrapper create(DynamicObject cfg) {
        return new HttpConnectionWrapper(this, cfg);
    }

    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        return Collections.emptyMap();
    }

    /**
     * Entity, enum and API metadata lookups are not available for this connector; each throws with
     * its own localized message key.
     */
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持获取实体元数据",
                "WebApiConnectionFactory_1", "isc-iscb-platform-core", new Object[0]));
    }

    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持获取枚举元数据",
                "WebApiConnectionFactory_2", "isc-iscb-platform-core", new Object[0]));
    }

    public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持获取API元数据",
                "WebApiConnectionFactory_3", "isc-iscb-platform-core", new Object[0]));
    }

    /**
     * Entity queries and entity, table and data-handler writes all throw, so data moves through
     * this connector only via callService.
     */
    public ObjectReader<Map<String, Object>> query(
            ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter,
            List<Map<String, String>> orderBy) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持实体查询",
                "WebApiConnectionFactory_4", "isc-iscb-platform-core", new Object[0]));
    }

    public Response doBizAction(
            ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields,
            List<String> actions, String proxy_user) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持实体操作",
                "WebApiConnectionFactory_5", "isc-iscb-platform-core", new Object[0]));
    }

    public Response doDataAction(
            ConnectionWrapper cn, Map<String, Object> data, Table mainTable,
            Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields,
            List<String> actions) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持数据表查询",
                "WebApiConnectionFactory_6", "isc-iscb-platform-core", new Object[0]));
    }

    public Response callDataHandler(
            ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
            Map<String, List<String>> judgeFields, String proxy_user) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持调用数据处理类",
                "WebApiConnectionFactory_7", "isc-iscb-platform-core", new Object[0]));
    }

    /**
     * Event binding, deployment and permission pushing all throw, which matches supportsEvent and
     * supportsRemoteDeploy returning false.
     */
    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
            String entity) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持解除事件绑定",
                "WebApiConnectionFactory_8", "isc-iscb-platform-core", new Object[0]));
    }

    public void attachEvents(
            ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity,
            String[] events, Map<String, Object> requires) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持事件绑定",
                "WebApiConnectionFactory_9", "isc-iscb-platform-core", new Object[0]));
    }

    public void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持部署",
                "WebApiConnectionFactory_10", "isc-iscb-platform-core", new Object[0]));
    }

    public void pushPermission(ConnectionWrapper cn, Map<Object, Object> permission, String adminPassword) {
        throw new UnsupportedOperationException(ResManager.loadKDString("WebAPI连接器不支持授权推送",
                "WebApiConnectionFactory_11", "isc-iscb-platform-core", new Object[0]));
    }

    public boolean supportsRemoteDeploy() {
        return false;
    }

    public boolean supportsEvent() {
        return false;
    }

    public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
        // Unlike the other unsupported operations, the message here is the runtime class name
        // rather than a localized text.
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    /**
     * Returns false for every argument combination.
     */
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        return false;
    }
}
