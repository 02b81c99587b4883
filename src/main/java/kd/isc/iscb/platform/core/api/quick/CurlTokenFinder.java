/*
 * Splits a curl command line into arguments. Spaces separate arguments except inside single or
 * double quotes, and the quote characters themselves are dropped. The constructor does all the
 * work: it runs each StringTokenizer piece through a state machine (normal, single quote, double
 * quote, after backslash) that grows the current argument and flushes it to the list. find only
 * returns that list, read-only. An unclosed quote raises IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.api.quick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import kd.bos.dataentity.resource.ResManager;

/**
 * 根据双引号和单引号分割curl命令切片
 */
public class CurlTokenFinder {

    private final static int NORMAL = 0;

    private final static int IN_QUOTE = 1;

    private final static int IN_DOUBLE_QUOTE = 2;

    private final static int ESCAPE = 3;

    /**
     * 最终找到的合法的字符串
     */
    private List<String> validStrings = new ArrayList<>();

    private StringBuilder current = new StringBuilder();

    /**
     * 扫描的状态
     */
    private int state = NORMAL;

    /**
     * Set when a quote closes, so that an empty quoted argument such as '' still produces an empty
     * string.
     */
    private boolean lastTokenHasBeenQuoted = false;

    protected CurlTokenFinder(String curlString) {
        // Delimiters come back as tokens of their own, so "curl -H 'a: b'" yields ["curl", "-H",
        // "a: b"].
        StringTokenizer tok = new StringTokenizer(curlString, "\"' ", true);
        while (tok.hasMoreTokens()) {
            scanToken(tok);
        }
        if (lastTokenHasBeenQuoted || current.length() > 0) {
            validStrings.add(current.toString());
        }
        if (state == IN_QUOTE || state == IN_DOUBLE_QUOTE) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("存在不成对的'或\"符号%s", "CurlTokenFinder_1", "isc-iscb-platform-core", new Object[0]), curlString));
        }
    }

    /**
     * 获取找到的token值
     *
     * @return
     */
    public List<String> find() {
        return Collections.unmodifiableList(validStrings);
    }


    private void scanToken(StringTokenizer tok) {
        String nextTok = tok.nextToken();
        switch (state) {
            case IN_QUOTE:
                handleQuote(nextTok, "'");
                break;
            case IN_DOUBLE_QUOTE: {
                handleQuote(nextTok, "\"");
            }
            break;
            case ESCAPE:
                handleEscape(nextTok);
                break;
            default:
                defaultHandle(nextTok);
        }
    }

    private void handleEscape(String nextTok) {
        current.append('\\').append(nextTok);
        state = NORMAL;
    }

    private void handleQuote(String nextTok, String s) {
        if (s.equals(nextTok)) {
            // Only double quotes honour escapes. An odd run of trailing backslashes means this
            // quote is text, so one backslash is removed and the quote appended while the string
            // stays open.
            if ("\"".equals(s) && endsWithEscape()) {
                current.setLength(current.length() - 1);
                current.append(nextTok);
                return;
            }
            lastTokenHasBeenQuoted = true;
            state = NORMAL;
        } else {
            current.append(nextTok);
        }
    }

    private boolean endsWithEscape() {
        int count = 0;
        for (int i = current.length() - 1; i >= 0 && current.charAt(i) == '\\'; i--) {
            count++;
        }
        // An odd count means the last backslash is not itself escaped. One backslash escapes the
        // quote, while two stand for a literal pair.
        return count % 2 == 1;
    }

    private void defaultHandle(String nextTok) {
        if ("'".equals(nextTok)) {
            state = IN_QUOTE;
        } else if ("\"".equals(nextTok)) {
            state = IN_DOUBLE_QUOTE;
        } else if (" ".equals(nextTok)) {
            if (lastTokenHasBeenQuoted || current.length() > 0) {
                validStrings.add(current.toString());
                current.setLength(0);
            }
        } else if ("\\".equals(nextTok)) {
            // A lone backslash token only occurs next to a delimiter. The following token is then
            // kept literally, with the backslash still in front of it.
            state = ESCAPE;
        } else {
            //去掉开头的续行符（反斜杠加换行）
            current.append(nextTok.replaceAll("^\\\\(\\r\\n|\\n)", ""));
        }
        // Every token seen in normal state clears the flag, so it lasts only until the token right
        // after the closing quote.
        lastTokenHasBeenQuoted = false;
    }



}
