/*
 * Parses the value with D.t and writes it as yyyy-MM-dd HH:mm:ss text. A value that D.s treats as
 * absent becomes null.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.text.SimpleDateFormat;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 日期时间字段：按 yyyy-MM-dd HH:mm:ss 格式赋值
 */
public class K3CloudDateTimeSetter implements K3CloudSetter {

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Object value = cloudDataMap.getValue();
        // A new formatter is built on each call, so no SimpleDateFormat is shared between threads;
        // the class is not thread-safe.
        modelDataMap.put(cloudDataMap.getKey(), D.s(value) == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(D.t(value)));
    }
}
