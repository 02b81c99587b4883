/*
 * Static helpers for the web API layer. They evaluate parameter definitions against a context into
 * ordered maps, parse and build URL query strings, find the Content-Type header, turn XML or JSON
 * text into maps, and map Java values to IscFieldType. They can also dry-run an integration script
 * with its four HTTP functions replaced by stub objects, then read back the HttpItem that
 * HttpRecorder holds. Recording is opened before compiling and closed in a finally block. Query
 * encoding leaves pieces that already contain '%' as they are, and decoding falls back to the raw
 * text when an escape is malformed.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.platform.core.api.quick.stub.HttpAccessStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpGetStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpInvokeStub;
import kd.isc.iscb.platform.core.api.quick.stub.HttpPostStub;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.WebServiceStub;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.misc.SystemContext;
import kd.isc.iscb.util.script.misc.Xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Util {

    /**
     * Returns null rather than an empty map when CollectionUtils reports paramMap empty. The
     * LinkedHashMap keeps the entries in the order paramMap iterates them.
     */
    public static Map<String, Object> evalParam(Map<String, Param> paramMap, Map<String, Object> ctx, boolean omitEmptyParams) {
        if (CollectionUtils.isEmpty(paramMap)) {
            return null;
        }
        Set<Map.Entry<String, Param>> entries = paramMap.entrySet();
        Map<String, Object> map = new LinkedHashMap<>(entries.size());


        for (Map.Entry<String, Param> entry : entries) {
            String name = entry.getKey();
            Param param = entry.getValue();
            Object value = param.eval(ctx);
            // Only null is dropped, so an empty string value is still kept when omitEmptyParams is
            // true.
            if (value == null && omitEmptyParams) {
                continue;
            }
            map.put(name, value);
        }

        return map;
    }


    /**
     * Each '&' piece is split on its first '=' only, so "a=b=c" gives key "a" and value "b=c". A
     * piece with no '=', or one D.s turns into null, is dropped. A repeated key overwrites the
     * earlier value but keeps its first position. The key is passed through D.s after decoding,
     * while the value is only decoded.
     */
    public static Map<String, Object> initUrlParamMap(String urlParamStr) {
        String[] params = urlParamStr.split("&");
        Map<String, Object> queryParamMap = new LinkedHashMap<>(params.length);

        for (int i = 0; i < params.length; i++) {
            String param = D.s(params[i]);
            if (param != null) {
                String[] pair = param.split("=", 2);
                if (pair.length == 2) {
                    queryParamMap.put(D.s(decode(pair[0])), decode(pair[1]));
                }
            }
        }
        return queryParamMap;
    }

    /**
     * Tries the exact "Content-Type" key, then "content-type", then scans for any case variant
     * such as "CONTENT-TYPE". The first match wins, and null is returned when none is found.
     */
    public static String getContentType(Map<String, Object> webReqHeaders) {
        String contentType = D.s(webReqHeaders.get("Content-Type"));
        if (contentType == null) {
            contentType = D.s(webReqHeaders.get("content-type"));
        }

        if (contentType == null) {
            for (Map.Entry<String, Object> entry : webReqHeaders.entrySet()) {

                String headName = entry.getKey();
                if ("content-type".equalsIgnoreCase(headName)) {
                    contentType = D.s(entry.getValue());
                    break;
                }
            }

        }
        return contentType;
    }


    /**
     * Only the children of the root element are wrapped, so the root tag name is dropped. No
     * content gives an empty map, and a non-map result is rejected.
     */
    public static Map<String, Object> xmlToMap(String xml) {
        Document doc = Xml.parse(xml);
        Node node = doc.getDocumentElement();
        Object wrap = WebServiceStub.wrap(node.getChildNodes());
        if (wrap == null) {
            return Collections.emptyMap();
        }
        if (wrap instanceof Map) {
            return (Map) wrap;
        } else {
            throw new UnsupportedOperationException(
                    String.format(ResManager.loadKDString("xml片段只支持返回map类型数据，当前返回了%s", "Util_30", "isc-iscb-platform-core"), wrap.getClass())
            );
        }

    }


    /**
     * Appends the element to a new document so it becomes that document's root element.
     */
    private static Element createRootElement(String rootName) {
        Document doc = Xml.newDocument();
        Element root = doc.createElement(rootName);
        doc.appendChild(root);
        return root;
    }


    /**
     * A List expands to one pair per element joined by '&', e.g. key "id" with [1, 2] gives
     * "id=1&id=2". An empty list gives "".
     */
    public static String encode(String key, Object value) {
        if (value instanceof List) {
            return encodeListValue(key, (List<Object>) value);

        }
        return encodeSingleValue(key, value);
    }

    private static String encodeListValue(String key, List<Object> listValue) {
        StringBuilder s = new StringBuilder();
        for (Object v : listValue) {
            if (s.length() > 0)
                s.append('&');
            s.append(encodeSingleValue(key, v));
        }
        return s.toString();
    }

    private static String encodeSingleValue(String key, Object v) {
        StringBuilder s = new StringBuilder();
        s.append(encodeWhenNotContainPercent(key));
        s.append('=');
        // A null value is written as "key=", with nothing after the '='.
        String value = v == null ? "" : v.toString();
        s.append(encodeWhenNotContainPercent(value));
        return s.toString();
    }

    /**
     * Pairs are joined with '&' in the map's iteration order.
     */
    public static String encode(Map<String, Object> data) {
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            String key = e.getKey();
            Object v = e.getValue();
            s.append(encode(key, v));
        }
        return s.toString();
    }

    /**
     * 不包含%时进行urlencode，包含%则认为已进行过编码，不再编码
     * 避免重复编码，如中文字符的%E4%B8%80被编码成%25E4%25B8%2580
     */
    private static String encodeWhenNotContainPercent(String sourceStr) {
        return sourceStr.contains("%") ? sourceStr : encode(sourceStr);
    }

    /**
     * Uses form encoding, so a space becomes '+'. UTF-8 is always supported, so the catch only
     * rewraps the checked exception.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
        }
    }

    /**
     * Form decoding turns '+' into a space. A lone '%' such as in "100%" makes URLDecoder throw
     * IllegalArgumentException.
     */
    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
        } catch (IllegalArgumentException e) {
            // 含未转义的%，按原文
            return value;
        }
    }

    /**
     * Checks exact boxed types only, so Short, Float, BigInteger and null all give UNKNOWN.
     */
    public static IscFieldType getIscFieldTypeFromValue(Object object) {
        if (object instanceof Integer) {
            return IscFieldType.INT;
        } else if (object instanceof Boolean) {
            return IscFieldType.BOOLEAN;
        } else if (object instanceof String) {
            return IscFieldType.STRING;
        } else if (object instanceof Long) {
            return IscFieldType.LONG;
        } else if (object instanceof Double) {
            return IscFieldType.DOUBLE;
        } else if (object instanceof BigDecimal) {
            return IscFieldType.DECIMAL;
        } else {
            return IscFieldType.UNKNOWN;
        }
    }

    /**
     * A whitespace-only string counts as not empty, since it is not trimmed.
     */
    public static boolean isEmpty(Object val) {
        return val == null || val.toString().length() == 0;
    }


    /**
     * OrderedField keeps object keys in document order. A top-level array yields its first element
     * only if that element is an object, e.g. [{"a":1},{"a":2}] gives {"a":1}. Scalars and empty
     * arrays give null.
     */
    public static Map<String, Object> getDataMap(String jsonStr) {
        if (jsonStr == null) {
            return null;
        }

        Object o = JSON.parse(jsonStr, Feature.OrderedField);

        Map<String, Object> mapValue = null;

        if (o instanceof List) {
            List listValue = (List) o;
            Object firstVal = listValue.isEmpty() ? null : listValue.get(0);
            if (firstVal instanceof Map) {
                mapValue = (Map) firstVal;
            }
        } else if (o instanceof Map) {
            mapValue = (Map) o;
        }

        return mapValue;
    }

    public static HttpItem generateHttpItemFromIscScript(String scriptText) {
        try {
            // Opened before compiling so the finally block closes recording even when compilation
            // fails.
            HttpRecorder.openRecording();
            Script script;
            try {
                script = IscScript.compile(scriptText, replaceHttpFunction());
            } catch (Throwable e) {
                // Only compile errors are wrapped here; errors thrown during eval propagate
                // unchanged.
                throw new IscBizException(ResManager.loadKDString("输入的集成脚本不合法，错误原因：","Util_7", "isc-iscb-platform-core"), e);
            }
            script.eval();
            return HttpRecorder.getHttpItem();
        } finally {
            HttpRecorder.closeRecording();
        }
    }


    /**
     * Matches an isc_connection_type record whose number equals the connection's database_type
     * field, read through the cache.
     */
    public static DynamicObject queryConnTypeByConn(DynamicObject cn) {
        QFilter qFilter = new QFilter("number", "=", cn.getString("database_type"));
        return BusinessDataServiceHelper.loadSingleFromCache("isc_connection_type", new QFilter[]{qFilter});
    }

    /**
     * Each stub is keyed by its own name(), so a script compiled with this map resolves those
     * function names to the stubs. Fresh instances are created on every call.
     */
    public static HashMap<String, Object> replaceHttpFunction() {
        HashMap<String, Object> ctx = new HashMap<>();
        HttpAccessStub httpAccessStub = new HttpAccessStub();
        HttpGetStub httpGetStub = new HttpGetStub();
        HttpPostStub httpPostStub = new HttpPostStub();
        HttpInvokeStub httpInvokeStub = new HttpInvokeStub();
        ctx.put(httpAccessStub.name(), httpAccessStub);
        ctx.put(httpGetStub.name(), httpGetStub);
        ctx.put(httpPostStub.name(), httpPostStub);
        ctx.put(httpInvokeStub.name(), httpInvokeStub);
        return ctx;

    }

    /**
     * True in dev or test environments, or when the tenant property isc_debug_mode is truthy under
     * D.x.
     */
    public static boolean isDebugMode(){
        return SystemContext.isDevEnv() || SystemContext.isTestEnv() || D.x(ContextUtil.getTenantProperty("isc_debug_mode"));
    }

}
