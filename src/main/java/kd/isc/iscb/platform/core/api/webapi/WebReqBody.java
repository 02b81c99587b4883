/*
 * Builds a tree of request-body parameters from configuration rows. A row with a positive pid is
 * attached as a child of the row with that id, and other rows become top-level parameters kept in
 * row order. The tree is then used for example maps and for evaluation against a context.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class WebReqBody implements Const {
    private Map<String, Param> nameToParam = new LinkedHashMap<>();

    public WebReqBody(DynamicObjectCollection webReqBody) {
        // Indexes every row, nested ones included, so a later row can find its parent. A parent
        // row has to come before its children in the collection.
        Map<Long, Param> idToParam = new HashMap<>(8);

        for (DynamicObject bodyEntry : webReqBody) {
            long id = D.l(bodyEntry.get("id"));
            long pid = D.l(bodyEntry.get("pid"));
            String name = D.s(bodyEntry.get("req_b_param_name"));
            String desc = D.s(bodyEntry.get("req_b_param_desc"));
            String value = D.s(bodyEntry.get("req_b_param_value"));
            String type = D.s(bodyEntry.get("req_b_param_type"));
            boolean isArray = D.x(bodyEntry.get("req_b_param_is_array"));
            boolean required = D.x(bodyEntry.get("req_b_param_required"));
            String exampleValue = D.s(bodyEntry.get("req_b_param_example"));

            Param param = new Param(id, name, desc, type, isArray, required, exampleValue, value);
            // A pid of 0 or below marks a top-level parameter.
            if (pid > 0) {
                Param parentParam = idToParam.get(pid);
                parentParam.addChildParam(param);
            } else {
                // If a top-level name repeats, the later row replaces the earlier one but keeps
                // the first one's place in the order.
                nameToParam.put(name, param);
            }

            idToParam.put(id, param);
        }


    }

    /**
     * Includes only top-level parameters without a fixed value or variable, each mapped to its
     * test value.
     */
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

    /**
     * Any evaluation failure is wrapped in an IscBizException with a request-body message, keeping
     * the cause.
     */
    public Map<String, Object> eval(Map<String, Object> ctx, boolean omitEmptyParams) {
        try {
            return Util.evalParam(nameToParam, ctx, omitEmptyParams);
        } catch (Exception e) {
            throw new IscBizException(ResManager.loadKDString("请求体参数转换出错：", "WebReqBody_0", "isc-iscb-platform-core"), e);
        }
    }

    /**
     * True when there are no top-level parameters, whatever their children.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(nameToParam);
    }
}
