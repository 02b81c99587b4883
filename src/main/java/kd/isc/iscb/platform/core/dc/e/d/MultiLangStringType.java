/*
 * Turns values for fields whose data_type is ml_string into a map keyed by zh_CN, zh_TW and en_US.
 * Null is returned as is and a map is returned after its keys are checked. Any other value becomes
 * a new map built from its string form.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.STConverter;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class MultiLangStringType implements DataType {
    public static final DataType INS = new MultiLangStringType();

    @Override
    public Object narrow(Object outerValue) {
        if (outerValue == null)
            return outerValue;

        if (outerValue instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) outerValue;
            for (String key : map.keySet()) {
                // Every key must be one of the three tags: an empty map passes, and one unknown
                // key rejects the whole map.
                if (!"zh_CN".equals(key) && !"zh_TW".equals(key) && !"en_US".equals(key)) {
                    throw new IscBizException(String.format(ResManager.loadKDString("非法的多语言字段赋值：%s", "MultiLangStringType_1", "isc-iscb-platform-core",new Object[0] ), map));
                }
            }
            return outerValue;
        }

        // en_US stays unset, and zh_TW is derived from the same text through STConverter.
        Map<String, Object> map = new HashMap<String, Object>();
        String s = outerValue.toString();
        map.put("zh_CN", s);
        map.put("zh_TW", STConverter.sc2tc(s));
        return map;
    }

    @Override
    public Object forSave(Object innerValue) {
        throw new UnsupportedOperationException();
    }

    public Object forJson(Object innerValue) {
        return innerValue;
    }
    @Override
    public String toString() {
        // This is the same code that Util.getDataType maps to this class.
        return "ml_string";
    }

}
