/*
 * Writes the Number returned by D.n unchanged, or null when D.s treats the value as absent. The
 * concrete number type is whatever D.n produces.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 数值（金额、数量、单价等）字段
 */
public class K3CloudDecimalSetter implements K3CloudSetter {

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Object value = cloudDataMap.getValue();
        modelDataMap.put(cloudDataMap.getKey(), D.s(value) == null ? null : D.n(value));
    }
}
