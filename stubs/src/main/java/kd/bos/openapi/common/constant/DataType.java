package kd.bos.openapi.common.constant;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.openapi.common.constant.DataType，OpenAPI 2.0 参数的类型名及其示例值（"-" 表示没有示例）。 */
public enum DataType {
    STRING("String", "-"),
    INTEGER("Integer", 0),
    LONG("Long", 0L),
    BIGDECIMAL("BigDecimal", BigDecimal.ZERO),
    BOOLEAN("Boolean", Boolean.FALSE),
    DATE("Date", "-"),
    OBJECT("Object", new LinkedHashMap<String, Object>()),
    ARRAY("Array", new ArrayList<Object>()),
    ANY("Any", "-");

    private final String type;
    private final Object defaultValue;

    DataType(String type, Object defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String type() {
        return type;
    }

    public Object defaultValue() {
        return defaultValue;
    }
}
