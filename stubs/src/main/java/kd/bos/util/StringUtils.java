package kd.bos.util;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的字符串工具 kd.bos.util.StringUtils。 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** 全部是数字字符（不含符号和小数点）。 */
    public static boolean isNumeric(String s) {
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** 是数值写法：可带正负号、小数点和指数。 */
    public static boolean isNumericString(String s) {
        return !isBlank(s) && s.trim().matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
    }
}
