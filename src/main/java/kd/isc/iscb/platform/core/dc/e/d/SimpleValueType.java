/*
 * Narrows values for plain fields: a non-map value passes through unchanged, and a map is read as
 * a multi-language value and reduced to one entry. forSave and forJson return the value as is.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class SimpleValueType implements DataType {
    public static final DataType INS = new SimpleValueType();

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) outerValue;
            return getAsMultiLangString(map);
        }
        return outerValue;
    }

    private Object getAsMultiLangString(Map<?, ?> map) {
        if (map.isEmpty())
            return null;
        // The order of preference is zh_CN, then zh_TW, then en_US, skipping null entries, so
        // {"zh_CN":null,"en_US":"Name"} gives "Name".
        Object value = map.get("zh_CN");
        if (value != null)
            return value;
        value = map.get("zh_TW");
        if (value != null)
            return value;
        value = map.get("en_US");
        if (value != null)
            return value;
        // If a tag is present but every tag's value is null, the result is null; a map with none
        // of the tags is an error.
        if (map.containsKey("zh_CN") || map.containsKey("zh_TW") || map.containsKey("en_US")) {
            return null;
        }
        throw new IscBizException(String.format(ResManager.loadKDString("非法的多语言值，Map是：%s", "SimpleValueType_1", "isc-iscb-platform-core",new Object[0] ), map));
    }

    @Override
    public Object forSave(Object innerValue) {
        return innerValue;
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }

}
