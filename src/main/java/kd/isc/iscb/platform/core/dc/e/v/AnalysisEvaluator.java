/*
 * Evaluates two positional expressions over the list reached by the assembler's path in the data
 * map: '${seq}' numbers its entries and '${acc(field)}' turns a field's values into running
 * totals. Both rewrite that list in place and return it. Any other expression throws
 * UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.math.BigDecimal;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;

public class AnalysisEvaluator implements Evaluator {

	private String expr;

	public AnalysisEvaluator(String expr) {
		this.expr = expr;
	}

	public String toString() {
		return expr;
	}

	@Override
	public int level() {
		return -1;
	}

	@Override
	public Object eval(DataCopyTransformer transformer, Map<String, Object> data, PropertyAssembler assembler) {
		if ("${seq}".equals(expr)) {
			return generateSequence(data, assembler.getPath());
		} else if (expr.startsWith("${acc(")) {
			return calcAccumulation(data, expr, assembler.getPath());
		} else {
			throw new UnsupportedOperationException("TODO - " + expr);
		}
	}

	@Override
	public boolean runOnSource() {
		return false;
	}

	public static Object generateSequence(Map<String, Object> data, String[] path) {
		Object[] list = (Object[]) PropertyEvaluator.getValue(data, path);
		generateSequence(list);
		return list;
	}

	private static void generateSequence(Object[] list) {
		if (list == null || list.length == 0) {
			return;
		}
		// When the first element is an array, each inner array is numbered on its own, so
		// [[x,y],[z]] becomes [[1,2],[1]].
		if (list[0] instanceof Object[]) {
			for (int i = 0; i < list.length; i++) {
				generateSequence((Object[]) list[i]);
			}
			return;
		}

		for (int i = 0; i < list.length; i++) {
			list[i] = i + 1;
		}
		return;
	}

	public static Object calcAccumulation(Map<String, Object> data, String expr, String[] path) {
		// field name is the text between the parentheses, e.g. "${acc(field)}"
		String field = expr.substring(expr.indexOf('(') + 1, expr.indexOf(')'));
		// For '${acc(amount)}' the field is 'amount'; it overwrites the last entry of the passed
		// path array itself.
		path[path.length - 1] = field;
		Object[] list = (Object[]) PropertyEvaluator.getValue(data, path);
		return calcAccumlation(list);
	}

	// replaces each element (from the second on) with the running total, in place
	private static Object calcAccumlation(Object[] list) {
		// The path must resolve to a non-null array here.
		if (list.length == 0) {
			return list;
		}
		if (list[0] instanceof Object[]) {
			for (int i = 0; i < list.length; i++) {
				calcAccumlation((Object[]) list[i]);
			}
			return list;
		}
		// The first element stays as it was; each later one becomes the sum so far, e.g. [1,2,3]
		// becomes [1,3,6] with 3 and 6 as BigDecimal.
		BigDecimal acc = D.n(list[0]);
		for (int i = 1; i < list.length; i++) {
			acc = acc.add(D.n(list[i]));
			list[i] = acc;
		}
		return list;
	}

}
