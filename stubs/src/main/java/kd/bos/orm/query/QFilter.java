package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.orm.query.QFilter，按实体属性名写的查询条件，
 * 可用 and/or 组合和嵌套；ORM 替身用 toSql 把它翻译成带 ? 参数的 SQL 条件（属性名由调用方换成列）。
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null",
            "like", "between", "true", "false", "exists", "escape"));

    private final String property;
    private final String cp;
    private final Object value;
    private final String expression;
    private final Object[] expressionParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
        this.expression = null;
        this.expressionParams = null;
    }

    private QFilter(String expression, Object[] params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
        this.expressionParams = params == null ? new Object[0] : params;
    }

    /** 由条件表达式创建，表达式中写属性名，值用 ? 占位。 */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, params);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] { "AND", filter });
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] { "OR", filter });
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * 翻译成 SQL 条件。
     *
     * @param columns 属性名 -> SQL 列表达式
     * @param params 收集 ? 参数
     */
    public String toSql(Function<String, String> columns, List<Object> params) {
        StringBuilder sql = new StringBuilder();
        sql.append(property != null ? leafSql(columns, params) : expressionSql(columns, params));
        for (Object[] nest : nests) {
            sql.insert(0, '(').append(") ").append(nest[0]).append(" (");
            sql.append(((QFilter) nest[1]).toSql(columns, params)).append(')');
        }
        return sql.toString();
    }

    private String leafSql(Function<String, String> columns, List<Object> params) {
        String col = columns.apply(property);
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                List<Object> values = toList(value);
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(param(values.get(i)));
                }
                return sb.append(')').toString();
            }
            case "=":
            case "<>":
            case "!=":
                if (value == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(param(value));
                return col + ("!=".equals(cp) ? " <> " : " " + cp + " ") + "?";
            case "like":
            case "not like":
            case ">":
            case ">=":
            case "<":
            case "<=":
                params.add(param(value));
                return col + " " + cp.toUpperCase(Locale.ROOT) + " ?";
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + cp);
        }
    }

    private String expressionSql(Function<String, String> columns, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        for (Object p : expressionParams) {
            params.add(param(p));
        }
        for (String[] token : tokenize(expression)) {
            sb.append("id".equals(token[0]) ? columns.apply(token[1]) : token[1]);
        }
        return sb.toString();
    }

    /** 把表达式切成 [类别, 文本]，类别 id 为属性名，其它原样输出。 */
    private static List<String[]> tokenize(String s) {
        List<String[]> tokens = new ArrayList<>();
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (c == '\'') {
                i++;
                while (i < n) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < n && s.charAt(i + 1) == '\'') {
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    i++;
                }
                tokens.add(new String[] { "str", s.substring(start, i) });
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) {
                    i++;
                }
                String word = s.substring(start, i);
                int j = i;
                while (j < n && s.charAt(j) == ' ') {
                    j++;
                }
                boolean function = j < n && s.charAt(j) == '(';
                boolean keyword = KEYWORDS.contains(word.toLowerCase(Locale.ROOT));
                tokens.add(new String[] { keyword || function ? "kw" : "id", word });
            } else {
                tokens.add(new String[] { "op", String.valueOf(c) });
                i++;
            }
        }
        return tokens;
    }

    private static List<Object> toList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                list.add(Array.get(v, i));
            }
        } else if (v != null) {
            list.add(v);
        }
        return list;
    }

    /** 参数值换成列里存的形式：基础资料对象取主键，布尔存为 '1'/'0'，日期转为时间戳。 */
    private static Object param(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        } else if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        } else if (v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        } else if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property != null ? property + " " + cp + " " + value : expression + " " + Arrays.toString(expressionParams));
        for (Object[] nest : nests) {
            sb.insert(0, '(').append(") ").append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
