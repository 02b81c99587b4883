package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 替身内部工具：为 DynamicObject 的 getXxx 与简单属性赋值做类型转换（宿主中由其 ORM 转换器完成）。 */
public final class ValueConverter {
    private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd" };

    private ValueConverter() {
    }

    private static Object unwrap(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    private static String trimmed(Object value) {
        String s = value.toString().trim();
        return s.isEmpty() ? null : s;
    }

    public static Long toLong(Object value) {
        value = unwrap(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String s = trimmed(value);
        return s == null ? null : new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object value) {
        Long l = toLong(value);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object value) {
        value = unwrap(value);
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double || value instanceof Float) {
            return BigDecimal.valueOf(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = trimmed(value);
        return s == null ? null : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object value) {
        value = unwrap(value);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = trimmed(value);
        if (s == null) {
            return null;
        }
        return "true".equalsIgnoreCase(s) || "1".equals(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
    }

    public static Date toDate(Object value) {
        value = unwrap(value);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = trimmed(value);
        if (s == null) {
            return null;
        }
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException e) {
                // 尝试下一个格式
            }
        }
        throw new IllegalArgumentException("Cannot convert to date: " + s);
    }

    public static String toStr(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    /** 按目标类型转换；不认识的类型原样返回。 */
    public static Object convert(Object value, Class<?> type) {
        if (type == null || value == null) {
            return value;
        }
        if (type == long.class || type == Long.class) {
            return toLong(value);
        }
        if (type == int.class || type == Integer.class) {
            return toInteger(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return toBoolean(value);
        }
        if (type == BigDecimal.class) {
            return toBigDecimal(value);
        }
        if (type == Date.class) {
            return toDate(value);
        }
        if (type == String.class) {
            return toStr(value);
        }
        return value;
    }
}
