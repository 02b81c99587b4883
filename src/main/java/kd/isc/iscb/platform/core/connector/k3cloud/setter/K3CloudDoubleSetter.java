/*
 * Converts the value through D.n to a Double, so any precision beyond a double is lost. A value
 * that D.s treats as absent becomes null.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 双精度小数字段
 */
public class K3CloudDoubleSetter implements K3CloudSetter {

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Object value = cloudDataMap.getValue();
        modelDataMap.put(cloudDataMap.getKey(), D.s(value) == null ? null : Double.valueOf(D.n(value).doubleValue()));
    }
}
