/*
 * Turns a value into lists of strings by splitting its text on a separator taken from the
 * aggregation text. Arrays and collections are handled element by element, so their nesting is
 * kept, and it runs before value conversion.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;

public class SplitToList implements Aggregation {

	private String splitTag;

	public SplitToList(String aggr/* split(xxx) */) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		// The separator is everything between the first '(' and the last ')', so the separator may
		// itself contain parentheses.
		this.splitTag = aggr.substring(i + 1, j);
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (value == null) {
			// Null gives an empty list rather than null.
			return Collections.emptyList();
		}

		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			List<Object> list = new ArrayList<Object>(values.length);
			for (int i = 0; i < values.length; i++) {
				// Each element is split recursively, so an array of strings becomes a list of
				// lists.
				list.add(calc(values[i], src));
			}
			return list;
		}

		if (value instanceof Collection) {
			Collection col = (Collection) value;
			List<Object> list = new ArrayList<>(col.size());
			for (Iterator iter = col.iterator(); iter.hasNext();) {
				list.add(calc(iter.next(), src));
			}
			return list;
		}

		String s = value.toString();
		// String.split reads the separator as a regular expression, and Arrays.asList returns a
		// fixed-size list; "a,b" with split(,) gives [a, b].
		return Arrays.asList(s.split(splitTag));
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}

}
