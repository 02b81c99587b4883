/*
 * Writes the dropdown value as text through D.s. A value that D.s reports as absent is stored as
 * null.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 枚举（下拉列表）字段：按枚举值的字符串赋值
 */
public class K3CloudEnumSetter implements K3CloudSetter {

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Object value = cloudDataMap.getValue();
        modelDataMap.put(cloudDataMap.getKey(), D.s(value) == null ? null : D.s(value));
    }
}
