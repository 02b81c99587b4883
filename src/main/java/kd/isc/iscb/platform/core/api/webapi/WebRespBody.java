/*
 * Builds the same id/pid parameter tree as the request body, from the response-body rows. It uses
 * that tree to reshape an API result, and gives example values for top-level parameters without a
 * fixed value. A result is evaluated against the tree only when it is a map or a string holding a
 * JSON object.
 */
package kd.isc.iscb.platform.core.api.webapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.dt.D;

/**
 * 响应体
 */
public class WebRespBody implements Const {
    private Map<String, Param> nameToParam = new LinkedHashMap<>();

    public WebRespBody(DynamicObjectCollection webRespBody) {
        // Holds every row by id so children can attach to parents seen earlier. A parent row must
        // come before its children.
        Map<Long, Param> idToParam = new HashMap<>(8);

        for (DynamicObject bodyEntry : webRespBody) {
            long id = D.l(bodyEntry.get("id"));
            long pid = D.l(bodyEntry.get("pid"));
            String name = D.s(bodyEntry.get("resp_b_param_name"));
            String desc = D.s(bodyEntry.get("resp_b_param_desc"));
            String value = D.s(bodyEntry.get("resp_b_param_value"));
            String type = D.s(bodyEntry.get("resp_b_param_type"));
            boolean isArray = D.x(bodyEntry.get("resp_b_param_is_array"));
            boolean required = D.x(bodyEntry.get("resp_b_param_required"));
            String exampleValue = D.s(bodyEntry.get("resp_b_param_example"));

            Param param = new Param(id, name, desc, type, isArray, required, exampleValue, value);

            // Top-level names go into nameToParam, and a repeated name replaces the earlier
            // parameter but keeps its first position.
            if (pid > 0) {
                Param parentParam = idToParam.get(pid);
                parentParam.addChildParam(param);
            } else {
                nameToParam.put(name, param);
            }

            idToParam.put(id, param);
        }


    }

    /**
     * Returns null for null, evaluates a map directly, tries to parse a string, and returns any
     * other type unchanged.
     */
    public Object eval(Object result) {
        if (result == null) {
            return null;
        }

        if (result instanceof Map) {
            // Empty parameters are kept (omitEmptyParams is false), and evaluation errors here are
            // not wrapped as they are in the request classes.
            return Util.evalParam(nameToParam, (Map<String, Object>) result, false);
        } else if (result instanceof String) {
            return handleString(result);
        }
        return result;
    }


    private Object handleString(Object result) {
        String resultStr = D.s(result);
        // Only text that is a valid JSON object is evaluated. JSON arrays or plain text come back
        // as the original string.
        if (JSON.isValidObject(resultStr)) {
            // OrderedField keeps the response's field order in the parsed object.
            JSONObject jsonObject = JSON.parseObject(resultStr, Feature.OrderedField);
            return Util.evalParam(nameToParam, jsonObject, false);
        }
        return result;
    }

    public Map<String, Object> getExampleParamMap() {
        Map<String, Object> ret = new LinkedHashMap<>();
        if (!nameToParam.isEmpty()) {
            for (Map.Entry<String, Param> entry : nameToParam.entrySet()) {
                String filedName = entry.getKey();
                Param param = entry.getValue();
                if (param.getParamValue() == null) {//添加只有无固定值、无变量的参数
                    ret.put(filedName, param.getTestValue());
                }
            }
        }

        return ret;
    }
}
