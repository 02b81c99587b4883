package kd.bos.olap.common;

import java.util.LinkedHashMap;
import java.util.Map;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.common.PropertyBag，OLAP 函数的参数和结果（名称 -> 文本值）。 */
public class PropertyBag {

    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String get(String name) {
        return values.get(name);
    }
}
