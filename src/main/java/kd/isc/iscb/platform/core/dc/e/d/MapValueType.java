/*
 * Checks values assigned to map or struct fields: a Map is returned unchanged unless it holds a
 * zh_CN, zh_TW or en_US key, in which case SimpleValueType reduces it to one value; null and
 * non-map values are rejected.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class MapValueType implements DataType {
    public static final DataType INS = new MapValueType();

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) outerValue;
            // One such key is enough, so {"zh_CN":"a","x":1} becomes "a" rather than staying a
            // map.
            if (map.containsKey("zh_CN") || map.containsKey("zh_TW") || map.containsKey("en_US"))
                return SimpleValueType.INS.narrow(outerValue);
            else
                return outerValue;
        } else if (outerValue == null) {
            // Null is refused here, while the multi-language types accept it.
            throw new IscBizException(ResManager.loadKDString("不支持将类型为NULL,值为null的数据赋值给map或struct类型字段", "MapValueType_0", "isc-iscb-platform-core",new Object[0] ));
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持将类型为%1$s,值为%2$s的数据赋值给map或struct类型字段", "MapValueType_4", "isc-iscb-platform-core",new Object[0] ), outerValue.getClass(), outerValue));
        }
    }

    @Override
    public Object forSave(Object innerValue) {
        return innerValue;
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }
}
