/*
 * Turns URL parameter rows into a script that defines the request URL. Rows whose name comes back
 * null are skipped, and array parameters are also kept in a separate list. generateUrlScript first
 * emits one tmp_ variable per array parameter, then a url variable. That variable joins the
 * website expression, the path and a query string in which each parameter is a literal, a #{...}
 * expression, or a reference to its tmp_ variable.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;

public class WebUrlParam implements Const {
    private Map<String, Param> nameToParam = new LinkedHashMap<>();
    /**
     * Array parameters, kept in row order, so getListVarDefineScript can define a tmp_ variable
     * for each one that the query string refers to.
     */
    private List<Param> listTypeParams = new ArrayList<>();

    public WebUrlParam(DynamicObjectCollection urlParamEntries) {
        for (DynamicObject urlParamEntry : urlParamEntries) {
            String name = D.s(urlParamEntry.get("url_param_name"));
            //名称为空的字段，视为无效参数不处理
            if (name == null) {
                continue;
            }
            long id = D.l(urlParamEntry.get("id"));
            String desc = D.s(urlParamEntry.get("url_param_desc"));
            String value = D.s(urlParamEntry.get("url_param_value"));
            String type = D.s(urlParamEntry.get("url_param_type"));
            boolean required = D.x(urlParamEntry.get("url_param_required"));
            boolean isArray = D.x(urlParamEntry.get("url_param_is_array"));

            Param param = new Param(id, name, desc, type, isArray, required, null, value);
            nameToParam.put(name, param);

            if (isArray) {
                listTypeParams.add(param);
            }
        }
    }

    /**
     * Example: a with no value, b = "x y", c = "$ctx.v" and array arr give
     * "a=#{$urlParam.a}&b=x+y&c=#{$ctx.v}&#{tmp_arr}". An array parameter contributes only its
     * tmp_ reference, with no key=, since that variable is built from both the name and the value.
     */
    public String getQueryString() {
        StringBuilder s = new StringBuilder();

        for (Map.Entry<String, Param> e : nameToParam.entrySet()) {
            if (s.length() > 0) {
                s.append('&');
            }
            Param param = e.getValue();

            if (param.isArray()) {
                s.append("#{").append("tmp_").append(param.getName()).append('}');
                continue;
            }


            String key = e.getKey();
            s.append(encodeWhenNotContainPercent(key));
            s.append('=');
            String paramValue = param.getParamValue();
            if (paramValue == null) {
                s.append("#{").append("$urlParam.").append(param.getName()).append('}');
            } else {
                if (paramValue.startsWith("$")) {
                    s.append("#{").append(paramValue).append('}');
                } else {
                    s.append(encodeWhenNotContainPercent(paramValue));
                }
            }
        }

        return s.toString();
    }

    /**
     * A string containing % is treated as already encoded and left alone, so "a%20b" stays as it
     * is instead of becoming "a%2520b".
     */
    private String encodeWhenNotContainPercent(String sourceStr) {
        if (sourceStr.contains("%")) {
            return sourceStr;
        }
        return encode(sourceStr);
    }

    private String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // The UnsupportedEncodingException is rethrown as CommonError.INVALID_CHARSET.
            throw CommonError.INVALID_CHARSET.create(e, "UTF-8");
        }
    }

    public Map<String, Object> eval(Map<String, Object> ctx) {
        try {
            return Util.evalParam(nameToParam, ctx, false);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("URL参数转换出错：", "WebUrlParam_0", "isc-iscb-platform-core"), e);
        }
    }

    /**
     * The variable definitions must come first, because the url string refers to the tmp_
     * variables.
     */
    public String generateUrlScript(String urlPath) {
        return getListVarDefineScript() + getUrlDefineScript(urlPath);
    }


    /**
     * Example: path "/orders" and query "a=#{$urlParam.a}" give `var url =
     * $$("#{$website}/orders?a=#{$urlParam.a}");`. A null path adds nothing, and an empty query
     * string adds no "?".
     */
    private String getUrlDefineScript(String urlPath) {
        String url = "#{$website}";
        if (urlPath != null) {
            url += urlPath;
        }
        String queryString = getQueryString();
        if (queryString.length() > 0) {
            url += "?" + queryString;
        }

        return "var url = $$(\"" + url + "\");\n";
    }


    private String getListVarDefineScript() {
        StringBuilder sb = new StringBuilder();
        // %1$s fills all three spots with the same name, so for ids the line reads `var tmp_ids =
        // ConvertToUrlEncodeString("ids",$urlParam.ids);`.
        String formatStr = "var tmp_%1$s = ConvertToUrlEncodeString(\"%1$s\",$urlParam.%1$s);\n";
        for (Param listTypeParam : listTypeParams) {
            String varScript = String.format(formatStr, listTypeParam.getName());
            sb.append(varScript);
        }
        return sb.toString();
    }
}
