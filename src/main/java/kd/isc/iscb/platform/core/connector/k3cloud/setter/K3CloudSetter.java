package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

/**
 * 把集成数据的一个字段按星空字段类型转换后写入星空保存接口的 Model 数据
 */
public interface K3CloudSetter {

    /**
     * @param modelDataMap 星空保存接口的 Model 数据
     * @param cloudDataMap 集成数据的字段名及字段值
     */
    void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap);
}
