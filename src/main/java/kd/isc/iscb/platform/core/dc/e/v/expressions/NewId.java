/*
 * Generates fresh identifiers for a target property, with the kind chosen by the exact expression
 * text. The kinds are a random UUID string, a long from IDService, a non-negative int, a short
 * text id, or a BOID built from random bytes and a type. Entry properties get one new id per row.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * '#{new_uuid()} #{new_int_id()} #{new_int32_id()}
 * #{new_string_id()} #{new_boid(boid_type)}'
 * 
 */
public class NewId implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer transformer, Map<String, Object> data,
			PropertyAssembler assembler) {
		return generateId(expr, data, assembler);

	}

	private Object generateId(String expr, Map<String, Object> data, PropertyAssembler assembler) {
		// The target path comes from the assembler, not from the expression.
		String[] path = assembler.getPath();
		return generate(data, expr, path);
	}

	public static Object generate(Map<String, Object> data, String expr, String[] path) {

		Object value = PropertyEvaluator.getValue(data, path);

		// For entry rows the array is refilled in place, each row gets its own id, and the same
		// array is returned.
		if (value instanceof Object[]) {
			// 处理分录
			Object[] list = (Object[]) value;
			for (int i = 0; i < list.length; i++) {
				list[i] = newId(expr);
			}
			return list;
		}

		return newId(expr);

	}

	/**
	 * #{new_uuid()} #{new_int_id()} #{new_int32_id()}
	 * #{new_string_id()} #{new_boid(boid_type)}
	 */
	private static Object newId(String expr) {
		// Matching is by exact string, so extra spaces inside the braces fall through to the
		// exception.
		if ("#{new_uuid()}".equals(expr)) {
			return UUID.randomUUID().toString();
		} else if ("#{new_int_id()}".equals(expr)) {
			return IDService.get().genLongId();
		} else if ("#{new_int32_id()}".equals(expr)) {
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());
			// Masking with 0x7fffffff clears the sign bit, so the int is never negative.
			return (Hash.mur32(bytes)) & (0x7fffffff);
		} else if ("#{new_string_id()}".equals(expr)) {
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());
			// Characters 2 to 19 of the Base64 text are kept, 18 in all, and each '+' becomes '_'.
			return new String(Base64.encode(bytes), StandardCharsets.UTF_8).substring(2, 20).replace('+', '_');
		} else if (expr.startsWith("#{new_boid(")) {
			// Unlike the field-based boid expression, this one uses random bytes instead of a
			// source value.
			byte[] bytes = StringUtil.toBytes(UUID.randomUUID());

			String type = expr.substring(expr.indexOf('(') + 1, expr.indexOf(')'));
			byte[] bostype = Hex.decode(type);
			return compositeBOID(bytes, bostype);

		} else {
			// Any other text is rejected, with the expression as the message.
			throw new UnsupportedOperationException(expr);
		}
	}

	/**
	 * The random bytes come first and the type bytes follow, and the joined bytes are
	 * Base64-encoded to form the id.
	 */
	private static Object compositeBOID(byte[] hash, byte[] bostype) {
		byte[] tmp = new byte[hash.length + bostype.length];
		System.arraycopy(hash, 0, tmp, 0, hash.length);
		System.arraycopy(bostype, 0, tmp, hash.length, bostype.length);
		return new String(Base64.encode(tmp), StandardCharsets.UTF_8);
	}

}
