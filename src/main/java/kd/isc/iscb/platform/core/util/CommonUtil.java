/*
 * Builds SQL filter fragments and parameter lists from compare operator codes, normalizes field
 * type names, and turns failed operation results into exceptions. filterCompareHandle appends the
 * operator and one " ? " placeholder to the filter text. It keeps values and parameterTypes
 * index-aligned with those placeholders, while parseCompareType and parseCompareValue give the
 * operator and value separately. The remaining helpers convert strings and lists, test identifiers
 * and emptiness, and read entity display names.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class CommonUtil {
    /*COMPARE*/
    private static final String COMPARE_NOT_LIKE = "not like";
    /**
     * Operator codes matched case-sensitively by parseCompareType and filterCompareHandle;
     * parseCompareValue upper-cases its input before matching them.
     */
    private static final String COMPARE_NOT_ENDS_WITH = "NOT_ENDS_WITH";
    private static final String COMPARE_NOT_CONTAINS = "NOT_CONTAINS";
    private static final String COMPARE_NOT_STARTS_WITH = "NOT_STARTS_WITH";
    private static final String COMPARE_ENDS_WITH = "ENDS_WITH";
    private static final String COMPARE_CONTAINS = "CONTAINS";
    private static final String COMPARE_STARTS_WITH = "STARTS_WITH";
    private static final String COMPARE_IS_NOT_NULL = "IS_NOT_NULL";
    private static final String COMPARE_IS_NULL = "IS_NULL";
    /**
     * Normalized type names returned by formatDataType.
     */
    private static final String TYPE_DOUBLE = "double";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_LONG = "long";
    private static final String TYPE_INTEGER = "integer";
    private static final String TYPE_STRING = "string";

    /**
     * 数据类型转化
     *
     * @param type 数据类型
     * @return
     */
    public static String formatDataType(String type) {
        // Matching is on the trimmed, Locale.ENGLISH lower-cased input, so " BigDecimal" gives
        // "decimal", "DynamicObject" gives "REF" and "EntryType" gives "ENTRY". An unknown type is
        // returned as given, untrimmed, and a null type throws NullPointerException.
        String transType = null;
        switch (type.trim().toLowerCase(Locale.ENGLISH)) {
            case "string":
                transType = TYPE_STRING;
                break;
            case "ilocalestring":
                transType = TYPE_STRING;
                break;
            case "int":
                transType = TYPE_INTEGER;
                break;
            case "integer":
                transType = TYPE_INTEGER;
                break;
            case "long":
                transType = TYPE_LONG;
                break;
            case "boolean":
                transType = TYPE_BOOLEAN;
                break;
            case "date":
                transType = "datetime";
                break;
            case "bigdecimal":
                transType = "decimal";
                break;
            case "double":
                transType = TYPE_DOUBLE;
                break;
            case "dynamicobject":
                transType = "REF";
                break;
            case "entrytype":
                transType = "ENTRY";
                break;
            default:
                transType = type;
                break;
        }
        return transType;
    }

    /**
     * 解析比较类型
     *
     * @param compare 比较类型
     * @return
     */
    public static String parseCompareType(String compare) {
        // Maps the three positive pattern codes to "like" and the three negated ones to "not
        // like", "<>" to "!=", and the null checks to "is null" or "is not null". Anything else,
        // such as "=", passes through; a null code throws.
        switch (compare) {
            case COMPARE_STARTS_WITH:
            case COMPARE_CONTAINS:
            case COMPARE_ENDS_WITH:
                return "like";
            case COMPARE_NOT_STARTS_WITH:
            case COMPARE_NOT_CONTAINS:
            case COMPARE_NOT_ENDS_WITH:
                return COMPARE_NOT_LIKE;
            case "<>":
                return "!=";
            case COMPARE_IS_NULL:
                return "is null";
            case COMPARE_IS_NOT_NULL:
                return "is not null";
            default:
                return compare;
        }
    }

    /**
     * Builds the value that goes with parseCompareType's operator: CONTAINS with "ab" gives
     * "%ab%", STARTS_WITH gives "ab%", and ENDS_WITH gives "%ab". IN and NOT IN give a list, and
     * the null checks give null because they take no value.
     */
    public static Object parseCompareValue(String compare, Object value) {
        switch (compare.toUpperCase(Locale.ENGLISH)) {
            case COMPARE_STARTS_WITH:
            case COMPARE_NOT_STARTS_WITH:
                return value + "%";
            case COMPARE_CONTAINS:
            case COMPARE_NOT_CONTAINS:
                return "%" + value + "%";
            case COMPARE_ENDS_WITH:
            case COMPARE_NOT_ENDS_WITH:
                return "%" + value;
            case "IN":
            case "NOT IN":
                return parseArray(value);
            case COMPARE_IS_NULL:
            case COMPARE_IS_NOT_NULL:
                return null;
            default:
                return value;
        }
    }

    /**
     * 过滤比较条件处理
     *
     * @param filter        过滤条件
     * @param values        SQL参数值
     * @param item          过滤条件行
     * @param constraint    字段
     * @param row           比较值
     * @param parameterTypes 参数类型
     */
    public static void filterCompareHandle(StringBuilder filter, List<Object> values, Map<?, ?> item, Column constraint,
        Object row, List<Integer> parameterTypes) {
        // row is passed through ExprEvaluator.calc first, and that result is what gets compared.
        row = ExprEvaluator.calc(row, null, null, null);
        Object filter_compare = item.get("filter_compare");
        filter.append(' ');
        // filter_compare is cast to String and matched case-sensitively; a null code throws
        // NullPointerException.
        switch ((String) filter_compare) {
            // Each pattern case adds exactly one value and one SQL type, which keeps both lists
            // aligned with the single " ? " appended at the end.
            case COMPARE_STARTS_WITH:
              filter.append("like");
                values.add(row + "%");
                parameterTypes.add(constraint.getSqlType());
                break;
            case COMPARE_CONTAINS:
                filter.append("like");
                values.add("%" + row + "%");
                parameterTypes.add(constraint.getSqlType());
                break;
            case COMPARE_ENDS_WITH:
                filter.append("like");
                values.add("%" + row);
                parameterTypes.add(constraint.getSqlType());
                break;
            case COMPARE_NOT_STARTS_WITH:
                filter.append(COMPARE_NOT_LIKE);
                values.add(row + "%");
                parameterTypes.add(constraint.getSqlType());
                break;
            case COMPARE_NOT_CONTAINS:
                filter.append(COMPARE_NOT_LIKE);
                values.add("%" + row + "%");
                parameterTypes.add(constraint.getSqlType());
                break;
            case COMPARE_NOT_ENDS_WITH:
                filter.append(COMPARE_NOT_LIKE);
                values.add("%" + row);
                parameterTypes.add(constraint.getSqlType());
                break;
            // The null checks return before " ? " is appended and add no value, so the placeholder
            // count still matches values.
            case COMPARE_IS_NULL:
                filter.append("is null");
                return;
            case COMPARE_IS_NOT_NULL:
                filter.append("is not null");
                return;
            default:
                // Any other operator text, such as "=" or ">", is appended verbatim, and the value
                // is converted with the column's toSqlParam.
                filter.append(filter_compare);
                //不等，大小于，等于用sql传递参数的方式
                Object fieldValue = constraint.toSqlParam(row);
                values.add(fieldValue);
                parameterTypes.add(constraint.getSqlType());
                break;
        }
        // For example, STARTS_WITH with "ab" appends " like ? " and adds "ab%" plus the column's
        // SQL type.
        filter.append(" ? ");
    }

    /**
     * IN, NOT IN处理
     * @param value 原值
     * @return 处理后值
     */
    private static Object parseArray(Object value) {
        // A null stays null and a List is kept. A string in brackets such as "[a, b]" is split on
        // commas into ["a", "b"], with pieces trimmed and empty pieces dropped. Any other value is
        // wrapped in a one-element list.
        if (value == null) return null;
        if (value instanceof List) return value;
        String s = value.toString();
        if (s == null) return null;
        if (s.startsWith("[") && s.endsWith("]")) {
            return arrayToList(s.substring(s.indexOf('[') + 1, s.lastIndexOf(']')).split(","), true);
        }
        return Collections.singletonList(value);
    }

    /**
     * 字符串数组转换成List
     * @param array 数组
     * @param trim 移除空格与去空
     * @return List<String>
     */
    public static List<String> arrayToList(String[]array, boolean trim) {
        // With trim false, the result is a fixed-size view backed by the array. With trim true, a
        // new list skips entries that StringUtil.isEmpty flags and trims the rest.
        if (!trim) return Arrays.asList(array);
        List<String> list = new ArrayList<>(array.length);
        for (String s : array) {
            if (!StringUtil.isEmpty(s)) {
                list.add(s.trim());
            }
        }
        return list;
    }

    /**
     * @param cnt 个数
     * @param str 内容
     * @param sp 分隔符
     * @return 生成内容
     */
    public static String join(int cnt, String str, String sp) {
        // Repeats str cnt times with sp only between copies, so join(3, "?", ",") gives "?,?,?"; a
        // cnt of zero or less gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cnt; i++) {
            sb.append(str);
            if (i != cnt - 1) {
                sb.append(sp);
            }
        }
        return sb.toString();
    }

    /**
     * 运行结果是否成功处理
     * @param result 运行结果
     */
    public static void check(OperationResult result) {
        // Does nothing on success. On failure, the message comes from the first available source:
        // each error or validation info as "title message" joined by CRLF, then the interaction
        // context's simple message, then the result message, and finally the result itself. It
        // then throws IscBizException.
        if(!result.isSuccess()) {
            StringBuilder sb = new StringBuilder();
            List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
            if (!allErrorOrValidateInfo.isEmpty()) {
                for (IOperateInfo op : allErrorOrValidateInfo) {
                    if (sb.length() > 0) sb.append("\r\n");
                    sb.append(op.getTitle()).append(' ').append(op.getMessage());
                }
            } else if (result.getInteractionContext() != null) {
                sb.append(result.getInteractionContext().getSimpleMessage());
            } else {
                if (!StringUtil.isEmpty(result.getMessage())) {
                    sb.append(result.getMessage());
                } else {
                    sb.append(result);
                }
            }
            throw new IscBizException(sb.toString());
        }
    }

    /**
     * 获取实体名称
     * @param entity 实体
     * @return 名称
     */
    public static String getEntityName(String entity) {
        // Returns the entity's display name in the current locale, read from the metadata cache.
        return EntityMetadataCache.getDataEntityType(entity).getDisplayName().getLocaleValue();
    }

    /**
     * Null is empty, strings are empty when D.s gives null, and numbers are empty when D.l gives
     * 0, so zero counts as empty. Every other type, including an empty collection, is not empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) return true;
        if (value instanceof String) return D.s(value) == null;
        if (value instanceof Number) return D.l(value) == 0;
        return false;
    }

    /**
     * True when D.s gives null, when the first character is a digit, or when any character is not
     * an ASCII letter, digit or underscore: "a_1" gives false, while "1a" and "a-b" give true.
     */
    public static boolean isIllegalString(String text) {
        if (D.s(text) == null) return true;
        char charAt = text.charAt(0);
        if (charAt >= '0' && charAt <= '9') return true;
        for (int j = 0; j < text.length(); j++) {
            char c = text.charAt(j);
            if (!matches(c)) {
                return true;
            }
        }
        return false;
    }

    public static boolean matches(char c) {
        // && binds tighter than ||, so each range test is a paired bound; only ASCII letters,
        // digits and underscore match.
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_';
    }

    /**
     * Each call returns a new option with variable ishasright set to the string "true".
     */
    public static OperateOption getSkipPermissionOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        return option;
    }


}
