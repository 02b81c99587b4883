/*
 * Registry filled once in a static block, mapping lower-case names and aliases to scalar types
 * built on AbstractSimpleDataType. Most of them convert through D; binary decodes Base64. get
 * normalizes the name and returns UNKNOWN when nothing matches, and listType wraps an element type
 * in a CollectionDataType.
 */
package kd.isc.iscb.util.dt;

import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.isc.iscb.util.dt.i.AbstractSimpleDataType;
import kd.isc.iscb.util.dt.i.UnknownType;
import kd.isc.iscb.util.misc.Json;

/**
 * 预定义的数据类型，按名称（不区分大小写）取得：string/text、int/integer、long、decimal/bigdecimal、double、
 * boolean、datetime、date、time、binary/blob、unknown。不认识的名称取得 UNKNOWN。
 */
public final class DataTypes {

	public static final DataType UNKNOWN = new UnknownType();

	/**
	 * Written only during class initialization; after that it is only read.
	 */
	private static final Map<String, DataType> TYPES = new HashMap<String, DataType>();

	static {
		register(new AbstractSimpleDataType("string") {
			@Override
			protected Object convert(Object value) {
				if (value instanceof String) {
					return value;
				}
				if (value instanceof Map || value instanceof Collection) {
					return Json.toString(value);
				}
				if (value instanceof byte[]) {
					return new String((byte[]) value, StandardCharsets.UTF_8);
				}
				// D.s trims the text. If that leaves nothing, the untrimmed toString is returned
				// so the value is not lost.
				String s = D.s(value);
				return s == null ? value.toString() : s;
			}
		}, "text");
		register(new AbstractSimpleDataType("integer") {
			@Override
			protected Object convert(Object value) {
				// An Integer is kept as is. Other values go through D.i, so '3.7' becomes 3; blank
				// strings never reach here because narrow returns null first.
				return value instanceof Integer ? value : Integer.valueOf(D.i(value));
			}
		}, "int");
		register(new AbstractSimpleDataType("long") {
			@Override
			protected Object convert(Object value) {
				return value instanceof Long ? value : Long.valueOf(D.l(value));
			}
		});
		register(new AbstractSimpleDataType("decimal") {
			@Override
			protected Object convert(Object value) {
				return D.n(value);
			}
		}, "bigdecimal");
		register(new AbstractSimpleDataType("double") {
			@Override
			protected Object convert(Object value) {
				if (value instanceof Double) {
					return value;
				}
				// Numbers convert directly, while text goes through D.n, so 'abc' throws
				// NumberFormatException.
				return value instanceof Number ? ((Number) value).doubleValue() : D.n(value).doubleValue();
			}
		});
		register(new AbstractSimpleDataType("boolean") {
			@Override
			protected Object convert(Object value) {
				return D.x(value);
			}
		});
		register(new AbstractSimpleDataType("datetime") {
			@Override
			protected Object convert(Object value) {
				return D.t(value);
			}
		});
		register(new AbstractSimpleDataType("date") {
			@Override
			protected Object convert(Object value) {
				if (value instanceof java.sql.Date) {
					return value;
				}
				Date d = D.t(value);
				// Going through java.sql.Date's toString and valueOf drops the time of day in the
				// default zone: a value at 15:30 becomes midnight of the same day.
				return d == null ? null : java.sql.Date.valueOf(new java.sql.Date(d.getTime()).toString());
			}
		});
		register(new AbstractSimpleDataType("time") {
			@Override
			protected Object convert(Object value) {
				if (value instanceof Time) {
					return value;
				}
				// Strings of up to 8 characters are read as clock times, and H:mm gets ':00'
				// appended, so '9:05' becomes 09:05:00. Longer strings go to D.t and keep the time
				// part of a full date-time.
				if (value instanceof String && ((String) value).trim().length() <= 8) {
					String s = ((String) value).trim();
					return Time.valueOf(s.matches("\\d{1,2}:\\d{1,2}") ? s + ":00" : s);
				}
				Date d = D.t(value);
				return d == null ? null : new Time(d.getTime());
			}
		});
		register(new AbstractSimpleDataType("binary") {
			@Override
			protected Object convert(Object value) {
				if (value instanceof byte[]) {
					return value;
				}
				// Anything other than byte[] is read as Base64 text; input that is not Base64
				// throws IllegalArgumentException from the decoder.
				return java.util.Base64.getDecoder().decode(value.toString().trim());
			}
		}, "blob");
		// Registered under its own name so that get("unknown") returns the shared UNKNOWN
		// instance.
		TYPES.put("unknown", UNKNOWN);
	}

	private DataTypes() {
	}

	/**
	 * A later registration under the same key replaces an earlier one. Keys must be lower case,
	 * because get lower-cases the name before looking it up.
	 */
	private static void register(AbstractSimpleDataType type, String... aliases) {
		TYPES.put(type.getName(), type);
		for (String alias : aliases) {
			TYPES.put(alias, type);
		}
	}

	/** 按名称取得数据类型，名称为空或不认识时返回 UNKNOWN */
	public static DataType get(String name) {
		if (name == null) {
			return UNKNOWN;
		}
		// Locale.ENGLISH keeps lower-casing independent of the default locale, so ' INT ' finds
		// the integer type even under a locale that maps 'I' differently.
		DataType type = TYPES.get(name.trim().toLowerCase(Locale.ENGLISH));
		return type == null ? UNKNOWN : type;
	}

	/** 元素为 elementType 的列表类型 */
	public static DataType listType(DataType elementType) {
		// Creates a new wrapper on each call.
		return new CollectionDataType(elementType);
	}
}
