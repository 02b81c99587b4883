/*
 * Holds the flat list of request headers, keyed by name in row order, with no nesting, arrays or
 * example values. It produces a map of fixed header values, a text fragment of name-to-expression
 * pairs, and the evaluated header map for a context.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 请求头
 */
public class WebReqHeader implements Const {
    private Map<String, Param> nameToParam = new LinkedHashMap<>();

    public WebReqHeader(DynamicObjectCollection reqHeaderEntries) {
        for (DynamicObject headEntry : reqHeaderEntries) {
            long id = D.l(headEntry.get("id"));
            String name = D.s(headEntry.get("req_h_param_name"));
            String desc = D.s(headEntry.get("req_h_param_desc"));
            String value = D.s(headEntry.get("req_h_param_value"));
            String type = D.s(headEntry.get("req_h_param_type"));
            boolean required = D.x(headEntry.get("req_h_param_required"));
            Param param = new Param(id, name, desc, type, false, required, null, value);
            nameToParam.put(name, param);
        }
    }

    /**
     * Unlike the body's example map, this one includes only headers that do have a fixed value,
     * and emits that value as it is.
     */
    public Map<String, Object> getExampleParamMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        if (!nameToParam.isEmpty()) {
            for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
                String filedName = entry.getKey();
                Param param = entry.getValue();
                String paramValue = param.getParamValue();
                if (paramValue != null) {
                    ret.put(filedName, paramValue);
                }
            }
        }

        return ret;
    }

    /**
     * Builds lines of the form `    "name":expr` joined by ",\n". For example, header Token with
     * no value and header Type with value json give `    "Token":$head."Token",\n
     * "Type":"json"`. A value starting with $ is written raw as an expression, and any other value
     * is quoted and escaped as a JSON string.
     */
    public String getHeaderString() {
        StringBuilder sb = new StringBuilder();

        for (Map.Entry<String, Param> e : nameToParam.entrySet()) {
            if (sb.length() > 0) {
                sb.append(",\n");
            }
            String fieldName = e.getKey();
            sb.append("    ").append('"').append(fieldName).append('"').append(':');
            Param param = e.getValue();
            String paramValue = param.getParamValue();
            if (paramValue == null) {
                sb.append("$head.").append('"').append(fieldName).append('"');
            } else {
                if (paramValue.startsWith("$")) {
                    sb.append(paramValue);
                } else {
                    sb.append(JSON.toJSONString(paramValue));
                }
            }
        }

        return sb.toString();
    }

    public FormatType getFormatType(String contentType) {
        return FormatType.getFormatTypeByContentType(contentType);
    }

    /**
     * Empty headers are never omitted here, unlike the body, where the caller chooses.
     */
    public Map<String, Object> eval(Map<String, Object> ctx) {
        try {
            return Util.evalParam(nameToParam, ctx, false);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("请求头参数转换出错：", "WebReqHeader_0", "isc-iscb-platform-core"), e);
        }
    }
}
