/*
 * Removes one trailing suffix from a field's text. It tries the quoted suffixes listed in the
 * expression in order and stops at the first one that matches.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;

/**
 * #{rtrim(field, 'suffix', ...)}
 * 
 */
public class Rtrim implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer transformer, Map<String, Object> data,
			PropertyAssembler assembler) {
		return rtrim(expr, data);
	}

	public static Object rtrim(String expr, Map<String, Object> data) {
		int i = expr.indexOf('(');
		int j = expr.indexOf(',');
		int k = expr.indexOf(')');

		// Without a comma there are no suffixes, so the expression is rejected.
		if (j < 0) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("表达式“%s”不符合要求。", "Rtrim_2", "isc-iscb-platform-core"), expr));
		}

		String[] patterns = expr.substring(j + 1, k).trim().split(",");

		String field = expr.substring(i + 1, j).trim();
		String value = D.s(data.get(field));
		if (value == null) {
			return null;
		}
		for (i = 0; i < patterns.length; i++) {
			String regex = patterns[i].trim();
			// The quotes are stripped, and the suffix is compared literally with endsWith, not as
			// a regex.
			String suffix = regex.substring(1, regex.length() - 1);

			if (value.endsWith(suffix)) {
				value = value.substring(0, value.length() - suffix.length());
				// Only the first matching suffix is removed, and only once: "a.txt.txt" with
				// '.txt' becomes "a.txt".
				break;
			}
		}

		return value;
	}

}
