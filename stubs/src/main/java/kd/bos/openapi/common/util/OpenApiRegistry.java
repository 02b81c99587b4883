package kd.bos.openapi.common.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 OpenAPI 服务路由：URL（/kapi 之后的路径）-> 插件类，
 * 来自 register 调用及宿主实体 open_apiservice（1.x，IBillWebApiPlugin）和 openapi_customapi（2.0，@ApiController 类）的启用行；
 * invoke 按 URL 调用插件，返回 {status, errorCode, message, data}。
 */
public class OpenApiRegistry {

    private static final Map<String, Service> SERVICES = new ConcurrentHashMap<String, Service>();

    private static class Service {
        final String number;
        final String className;
        final String methodName;

        Service(String number, String className, String methodName) {
            this.number = number;
            this.className = className;
            this.methodName = methodName;
        }
    }

    public static void register(String url, String className) {
        String path = path(url);
        SERVICES.put(path, new Service(path.substring(path.lastIndexOf('/') + 1), className, null));
    }

    /** 按 URL（可带查询串）调用 OpenAPI 服务；data 为请求体。 */
    public static Map<String, Object> invoke(String url, Map<String, Object> data) {
        String path = path(url);
        Map<String, String> query = query(url);
        String requestUrl = url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?'));
        Service svc = find(path);
        if (svc == null) {
            return result(false, "404", "OpenAPI not found: " + path, null);
        }
        try {
            Class<?> cls = Class.forName(svc.className);
            Object plugin = cls.getDeclaredConstructor().newInstance();
            if (plugin instanceof IBillWebApiPlugin) {
                return invokePlugin((IBillWebApiPlugin) plugin, requestUrl, query, data);
            }
            return invokeController(plugin, svc, requestUrl, query, data);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            return result(false, "500", t.getMessage() != null ? t.getMessage() : t.toString(), null);
        } catch (Exception e) {
            return result(false, "500", e.getMessage() != null ? e.getMessage() : e.toString(), null);
        }
    }

    private static Map<String, Object> invokePlugin(IBillWebApiPlugin plugin, String url, Map<String, String> query,
            Map<String, Object> data) {
        ApiResult r;
        if ("1.1".equals(plugin.getVersion())) {
            WebApiContext ctx = new WebApiContext();
            ctx.setRequestURL(url);
            ctx.setQueryString(new LinkedHashMap<String, Object>(query));
            ctx.setData(data);
            r = plugin.doCustomService(ctx);
        } else {
            Map<String, Object> params = new LinkedHashMap<String, Object>(query);
            if (data != null) {
                params.putAll(data);
            }
            r = plugin.doCustomService(params);
        }
        if (r == null) {
            return result(false, "500", "The plug-in returned no result.", null);
        }
        return result(r.getSuccess(), r.getErrorCode(), r.getMessage(), r.getData());
    }

    private static Map<String, Object> invokeController(Object controller, Service svc, String url,
            Map<String, String> query, Map<String, Object> data) throws Exception {
        Method method = method(controller.getClass(), svc.methodName);
        if (method == null) {
            return result(false, "500", "No service method in " + svc.className, null);
        }
        OpenApiRequest<Object> request = new OpenApiRequest<Object>();
        request.setServiceApiData(new ServiceApiData(svc.number));
        request.setHttpRequestUrl(url);
        request.setHttpQueryString(query);
        request.setData(data);
        ServiceApiContext.setRequest(request);
        try {
            Object[] args = new Object[method.getParameterTypes().length];
            if (args.length > 0) {
                args[0] = data;
            }
            Object ret = method.invoke(controller, args);
            if (ret instanceof CustomApiResult) {
                CustomApiResult<?> r = (CustomApiResult<?>) ret;
                return result(r.getStatus(), r.getErrorCode(), r.getMessage(), r.getData());
            }
            return result(true, "0", null, ret);
        } finally {
            ServiceApiContext.removeRequest();
        }
    }

    private static Method method(Class<?> cls, String name) {
        for (Method m : cls.getMethods()) {
            if (name != null ? m.getName().equals(name) : m.isAnnotationPresent(ApiPostMapping.class)) {
                return m;
            }
        }
        return null;
    }

    private static Service find(String path) {
        Service svc = SERVICES.get(path);
        if (svc != null) {
            return svc;
        }
        QFilter[] filters = new QFilter[]{new QFilter("urlformat", "=", path)};
        DynamicObject row = QueryServiceHelper.queryOne("open_apiservice", "number,plugin,enable", filters);
        if (row != null && enabled(row)) {
            String className = pluginClass(row.getString("plugin"));
            return className == null ? null : new Service(row.getString("number"), className, null);
        }
        row = QueryServiceHelper.queryOne("openapi_customapi", "number,classname,methodname,enable", filters);
        if (row != null && enabled(row)) {
            return new Service(row.getString("number"), row.getString("classname"), row.getString("methodname"));
        }
        return null;
    }

    private static boolean enabled(DynamicObject row) {
        return "1".equals(String.valueOf(row.get("enable"))) || Boolean.TRUE.equals(row.get("enable"));
    }

    /** open_apiservice.plugin：[{"ClassName":"...","Enabled":true}, ...] */
    private static String pluginClass(String plugin) {
        if (plugin == null) {
            return null;
        }
        JSONArray list = JSON.parseArray(plugin);
        for (int i = 0; i < list.size(); i++) {
            JSONObject p = list.getJSONObject(i);
            if (!Boolean.FALSE.equals(p.getBoolean("Enabled"))) {
                return p.getString("ClassName");
            }
        }
        return null;
    }

    /** http://host/ierp/kapi/app/iscb/x?caller=a -> /app/iscb/x */
    static String path(String url) {
        String p = url.trim();
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        int scheme = p.indexOf("://");
        if (scheme >= 0) {
            int slash = p.indexOf('/', scheme + 3);
            p = slash < 0 ? "/" : p.substring(slash);
        }
        int kapi = p.indexOf("/kapi/");
        if (kapi >= 0) {
            p = p.substring(kapi + 5);
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    static Map<String, String> query(String url) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        int q = url.indexOf('?');
        if (q < 0) {
            return map;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(key), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> result(boolean status, String errorCode, String message, Object data) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("status", status);
        r.put("errorCode", errorCode);
        r.put("message", message);
        r.put("data", data);
        return r;
    }
}
