/*
 * Translates multilingual text between locale codes and K3 Cloud language ids. setObjValue turns a
 * map keyed by locale into a list of Key/Value pairs. getMLkay resolves a single code or number to
 * an id. Both use the LCIDS table, and getMLkay falls back to 2052.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 多语言文本字段：多语言值（zh_CN/en_US/zh_TW→文本）转换为星空的 [{Key: 语言LCID, Value: 文本}] 格式，单个文本直接赋值
 */
public class K3CloudMLStringSetter implements K3CloudSetter {

    private static final int DEFAULT_LCID = 2052;

    private static final Map<String, Integer> LCIDS = new HashMap<>(8);

    static {
        LCIDS.put("zh_cn", 2052);
        LCIDS.put("en_us", 1033);
        LCIDS.put("zh_tw", 3076);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Object value = cloudDataMap.getValue();
        if (value instanceof Map) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                // Keys are normalised before the lookup: "zh-CN" becomes "zh_cn" and matches 2052.
                // Unknown locales such as "fr_FR" are dropped silently instead of causing an
                // error.
                Integer lcid = LCIDS.get(String.valueOf(e.getKey()).replace('-', '_').toLowerCase());
                if (lcid == null) {
                    continue;
                }
                Map<String, Object> item = new LinkedHashMap<>(2);
                item.put("Key", lcid);
                item.put("Value", e.getValue());
                list.add(item);
            }
            // An empty map, or one whose keys are all unknown, still writes an empty list, not
            // null.
            modelDataMap.put(cloudDataMap.getKey(), list);
        } else {
            // Plain strings, null and any other non-map value are written unchanged.
            modelDataMap.put(cloudDataMap.getKey(), value);
        }
    }

    /**
     * 星空的语言标识（LCID）：数字原样返回，语言编码（如 zh_CN、en_US）转换为对应的LCID，为空时为简体中文 2052
     */
    public static Integer getMLkay(Object lang) {
        String s = D.s(lang);
        if (s == null) {
            return DEFAULT_LCID;
        }
        // Numeric text is treated as an id already, so "1033" returns 1033 without a table lookup.
        // A number outside the int range throws NumberFormatException.
        if (D.isLong(s)) {
            return Integer.valueOf(s);
        }
        Integer lcid = LCIDS.get(s.replace('-', '_').toLowerCase());
        // Unknown codes fall back to 2052 instead of null; for example, "ja_JP" gives 2052.
        return lcid == null ? DEFAULT_LCID : lcid;
    }
}
