/*
 * Turns a textual condition such as "(a = 1 or b > 2) and c like x" into a Filter built from one
 * row map per comparison. Each row holds the left bracket, column, operator, value, right bracket
 * and the link to the next row. The text is cut at each whole-word and/or, each piece is split at
 * its earliest operator, and brackets are peeled off the outer ends of the column and the value.
 * Column names are checked against the keys of the data map. An empty condition or empty data
 * yields no filter, which matches reports as a match.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.misc.StringUtil;

public class FilterUtil {
    public static boolean matches(String expr, Map<String, Object> data) {
        Filter filter = parseFilter(expr, data);
        return filter == null || filter.matches(data);
    }

    /**
     * Example: "a = 1 and b = 2" finds and at 6, so it adds "a = 1 " with link AND. It then skips
     * the link plus the one character after it and continues with "b = 2", which has no link and
     * ends the list. Each segment's link is stored on that segment, so the last row carries none.
     */
    public static Filter parseFilter(String expr, Map<String, Object> data) {
        if (StringUtil.isEmpty(expr) || CollectionUtils.isEmpty(data)) {
            return null;
        }
        List<Map<String, Object>> filterList = new ArrayList<>(10);
        while (true) {
            String link = findLink(expr);
            int separator = link == null ? expr.length() : indexOfLink(expr, link);
            addFilter(filterList, data, expr.substring(0, separator), link);
            if (link == null) {
                break;
            }
            expr = expr.substring(separator + 1 + link.length());
        }
        return new Filter(filterList);
    }

    /**
     * Matching is case-sensitive: only all-lower or all-upper and/or count as links. Returns the
     * earliest link, or null when none is left.
     */
    private static String findLink(String expr) {
        Map<String, Integer> map = new TreeMap<>();
        map.put("and", indexOfLink(expr, "and"));
        map.put("AND", indexOfLink(expr, "AND"));
        map.put("or", indexOfLink(expr, "or"));
        map.put("OR", indexOfLink(expr, "OR"));
        return findMinKey(map);
    }

    /**
     * A match counts only if it is preceded by whitespace or ')' and followed by whitespace. So
     * "order" and "band" are skipped and the search moves one character on. A link at position 0
     * or at the very end is never accepted.
     */
    private static int indexOfLink(String expr, String link) {
        int i = expr.indexOf(link);
        while (i >= 0) {
            int end = i + link.length();
            boolean before = i > 0 && (Character.isWhitespace(expr.charAt(i - 1)) || expr.charAt(i - 1) == ')');
            boolean after = end < expr.length() && Character.isWhitespace(expr.charAt(end));
            if (before && after) {
                return i;
            }
            i = expr.indexOf(link, i + 1);
        }
        return -1;
    }

    /**
     * The part is split at the first occurrence of the chosen operator. For "x <> 3" the operator
     * is <> at 2, which leaves left "x " and right " 3".
     */
    private static void addFilter(List<Map<String, Object>> filterList, Map<String, Object> data, String part, String link) {
        Map<String, Object> filter = new HashMap<>();
        String compareType = findCompareType(part);
        int index = part.indexOf(compareType);
        setLeft(filter, part.substring(0, index), data);
        filter.put("filter_compare", compareType);
        setRight(filter, part.substring(index + compareType.length()));
        if (link != null) {
            filter.put("filter_link", link.toUpperCase());
        }
        filterList.add(filter);
    }

    /**
     * Scans from the right for the last '(', so any run of opening brackets goes into the bracket
     * text and the rest is the column. For example, "((qty " gives bracket "((" and column qty. A
     * '(' as the last character leaves no column and is rejected. A column not among the data keys
     * raises IllegalArgumentException.
     */
    private static void setLeft(Map<String, Object> filter, String left, Map<String, Object> data) {
        int i = left.length() - 1;
        char[] chars = left.toCharArray();
        String bracket = "";
        String field = left;
        while (i >= 0) {
            if (chars[i] == '(') {
                bracket = left.substring(0, i + 1).trim();
                if (i >= left.length() - 1) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("表达式%s不合法!", "FilterUtil_5", "isc-iscb-platform-core"), left));
                }
                field = left.substring(i + 1).trim();
                break;
            }
            --i;
        }
        if (!data.containsKey(field.trim())) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("字段%s不存在!", "FilterUtil_6", "isc-iscb-platform-core"), field));
        }
        filter.put("filter_left_bracket", bracket);
        filter.put("filter_column", field);
    }

    /**
     * The first ')' ends the value, which is trimmed and must not be empty. That ')' and
     * everything after it form the right bracket, so " 5))" gives value 5 and bracket "))".
     * Without ')' the value is the whole text, untrimmed.
     */
    private static void setRight(Map<String, Object> filter, String right) {
        char[] chars = right.toCharArray();
        String value = right;
        String bracket = "";
        for (int i = 0; i < right.length(); ++i) {
            if (chars[i] == ')') {
                value = right.substring(0, i).trim();
                bracket = right.substring(i).trim();
                if (value.length() == 0) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("表达式%s不合法!", "FilterUtil_5", "isc-iscb-platform-core"), right));
                }
                break;
            }
        }
        filter.put("filter_value", value);
        filter.put("filter_right_bracket", bracket);
    }

    /**
     * Every operator is searched for in the whole part, and the earliest wins. So "a >= 1" finds >
     * and >= at 2 and = at 3, and yields >=. Likewise != beats the = that follows it. A part with
     * no operator is rejected.
     */
    private static String findCompareType(String expr) {
        Map<String, Integer> map = new TreeMap<>();
        map.put("=", expr.indexOf('='));
        map.put("!=", expr.indexOf("!="));
        map.put("<>", expr.indexOf("<>"));
        map.put(">", expr.indexOf('>'));
        map.put("<", expr.indexOf('<'));
        map.put(">=", expr.indexOf(">="));
        map.put("<=", expr.indexOf("<="));
        map.put("is null", expr.indexOf("is null"));
        map.put("not null", expr.indexOf("not null"));
        map.put("like", expr.indexOf("like"));
        map.put("STARTS_WITH", expr.indexOf("STARTS_WITH"));
        map.put("ENDS_WITH", expr.indexOf("ENDS_WITH"));
        map.put("CONTAINS", expr.indexOf("CONTAINS"));
        String key = findMinKey(map);
        if (key == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("未找到比较符号.", "FilterUtil_4", "isc-iscb-platform-core"));
        }
        return key;
    }

    // smallest non-negative position wins; on equal positions the longer key wins (">=" over ">")
    private static String findMinKey(Map<String, Integer> map) {
        // A negative position means not found, so if every position is negative the result is
        // null.
        int min = Integer.MAX_VALUE;
        String key = null;
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            Integer value = entry.getValue();
            if (value >= 0 && (value < min
                    || (value == min && key != null && entry.getKey().length() > key.length()))) {
                min = value;
                key = entry.getKey();
            }
        }
        return key;
    }

}
