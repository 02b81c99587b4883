/*
 * Converts the value through D.n and narrows it to a float, losing precision beyond single
 * precision. A value that D.s treats as absent becomes null.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 单精度小数字段
 */
public class K3CloudFloatSetter implements K3CloudSetter {

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Object value = cloudDataMap.getValue();
        modelDataMap.put(cloudDataMap.getKey(), D.s(value) == null ? null : Float.valueOf(D.n(value).floatValue()));
    }
}
