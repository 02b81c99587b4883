/*
 * Collects compiled regular expressions and reports whether a text contains a match for any one of
 * them.
 */
package kd.isc.iscb.util.script.data.fsm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 多模式匹配器：add 加入正则模式，matches 判断文本是否匹配其中任一模式。
 */
public class FSM {
	private final List<Pattern> patterns = new ArrayList<Pattern>();

	public void add(String regex) {
		// Compiling here means an invalid pattern fails at add with PatternSyntaxException, not at
		// matching.
		patterns.add(Pattern.compile(regex));
	}

	public boolean matches(String text) {
		if (text == null) {
			return false;
		}
		for (Pattern p : patterns) {
			// find accepts a match anywhere in the text, so pattern "ab" matches "xaby"; use ^ and
			// $ to require a whole-text match. With no patterns or with null text, the result is
			// false.
			if (p.matcher(text).find()) {
				return true;
			}
		}
		return false;
	}
}
