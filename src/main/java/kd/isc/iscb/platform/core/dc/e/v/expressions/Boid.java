/*
 * Builds a BOS id from a source field and a type, both given in the expression text. The field
 * path and the hex type are parsed out, the field value is looked up in the data, and
 * ExprEvaluator.newBOSID combines the two.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.i.Hex;

/**
 * '#{new_boid(field,boid_type)}'
 * 
 */
public class Boid implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer transformer, Map<String, Object> data,
			PropertyAssembler assembler) {

		return generate(data, expr);

	}

	public static Object generate(Map<String, Object> data, String expr) {
		// Only the text between the first '(' and the first ')' is kept, for example "a.b, type".
		expr = expr.substring(expr.indexOf('(') + 1, expr.indexOf(')'));

		// The text before the comma is the field, split on dots into a nested path.
		String[] path = expr.substring(0, expr.indexOf(',')).trim().split("\\.");

		// The text after the comma is passed to Hex.decode to get the type bytes.
		byte[] bostype = Hex.decode(expr.substring(expr.indexOf(',') + 1).trim());

		return calcBOSID(data, path, bostype);
	}

	private static Object calcBOSID(Map<String, Object> src, String[] path, byte[] bostype) {

		Object value = PropertyEvaluator.getValue(src, path);

		Object boid = ExprEvaluator.newBOSID(value, bostype);

		return boid;
	}

}
