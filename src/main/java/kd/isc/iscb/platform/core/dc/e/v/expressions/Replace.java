/*
 * Reads a field's text from the data and applies the regex replacements listed in the expression,
 * pair by pair and in order, each working on the previous result.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;

/**
 * #{replace(field, 'regex', 'replacement', ...)}
 * 
 */
public class Replace implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer transformer, Map<String, Object> data,
			PropertyAssembler assembler) {
		return replaceSubString(expr, data);
	}

	public static Object replaceSubString(String expr, Map<String, Object> data) {
		int i = expr.indexOf('(');
		int j = expr.indexOf(',');
		int k = expr.indexOf(')');

		// The patterns span from the first comma to the first ')' and are split on commas. They
		// must come in regex/replacement pairs, so an odd count is rejected.
		String[] patterns = expr.substring(j + 1, k).trim().split(",");
		if (patterns.length % 2 == 1) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("表达式“%s”不符合要求。", "Replace_2", "isc-iscb-platform-core"), expr));
		}

		// The field name sits between '(' and the first comma.
		String field = expr.substring(i + 1, j).trim();
		String value = D.s(data.get(field));
		if (value == null) {
			// A field whose value D.s maps to null yields null, and no replacement is done.
			return null;
		}
		for (i = 0; i < patterns.length; i += 2) {
			String regex = patterns[i].trim();
			String replacement = patterns[i + 1].trim();

			// The first and last characters (the quotes) are stripped, so " 'a+' " trims to "'a+'"
			// and gives the regex a+.
			String regexText = regex.substring(1, regex.length() - 1);
			String replacementText = replacement.substring(1, replacement.length() - 1);

			// replaceAll treats the replacement as a pattern too, so $ and \ in it have special
			// meaning.
			value = value.replaceAll(regexText, replacementText);
		}

		return value;
	}

}
