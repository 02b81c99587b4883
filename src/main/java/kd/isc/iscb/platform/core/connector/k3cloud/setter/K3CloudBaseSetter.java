/*
 * Handles fields that have no dedicated setter. The field's entry in dataTypeMap decides the
 * outcome: a map value is passed to K3CloudF7Setter as a reference, and any other value is copied
 * as is.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.util.dt.D;

/**
 * 其他类型的字段：值为对象且字段有关联的数据模型时按引用（基础资料）赋值，否则直接赋值
 */
public class K3CloudBaseSetter implements K3CloudSetter {

    private Map<Object, List<Object>> dataTypeMap;
    private K3CloudProxyContext ctx;

    public K3CloudBaseSetter(K3CloudProxyContext ctx, Map<Object, List<Object>> dataTypeMap) {
        this.ctx = ctx;
        this.dataTypeMap = dataTypeMap;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        List<Object> type = dataTypeMap.get(cloudDataMap.getKey());
        // The second element of the type list is the linked schema. A missing list, or one with a
        // single element, means there is no schema.
        Object schema = type != null && type.size() > 1 ? type.get(1) : null;
        // Both conditions must hold. A map value without a schema, or a plain value with a schema,
        // is copied unchanged.
        if (cloudDataMap.getValue() instanceof Map && D.s(schema) != null) {
            new K3CloudF7Setter(ctx, dataTypeMap).setObjValue(modelDataMap, cloudDataMap);
        } else {
            modelDataMap.put(cloudDataMap.getKey(), cloudDataMap.getValue());
        }
    }
}
