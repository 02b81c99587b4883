/*
 * Maps type names onto a fixed set of integration types. A static lookup table is built once from
 * every constant's name and aliases, all lowercased.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 集成的参数类型，可由集成类型名、Java类型名或XML Schema类型名（不区分大小写）取得
 */
public enum IscFieldType {
	STRING("string", "text", "char", "anyuri", "qname"),
	INT("integer", "int", "short", "byte", "unsignedshort"),
	LONG("long", "unsignedint", "biginteger"),
	BOOLEAN("boolean", "bool"),
	DOUBLE("double", "float"),
	DECIMAL("decimal", "bigdecimal", "number"),
	DATETIME("datetime", "timestamp"),
	DATE("date"),
	/**
	 * The name itself is upper case and getName returns STRUCT, but its table key is lowercased,
	 * so struct still finds it.
	 */
	STRUCT("STRUCT", "map", "object"),
	UNKNOWN("unknown");

	private static final Map<String, IscFieldType> TYPES = new HashMap<String, IscFieldType>();

	static {
		for (IscFieldType type : values()) {
			for (String alias : type.aliases) {
				// Keys are lowercased with English locale rules, which makes lookup
				// case-insensitive; if two constants shared an alias, the later constant would
				// win.
				TYPES.put(alias.toLowerCase(Locale.ENGLISH), type);
			}
		}
	}

	private final String name;
	private final String[] aliases;

	IscFieldType(String name, String... aliases) {
		this.name = name;
		this.aliases = new String[aliases.length + 1];
		// The type's own name is stored as the first alias, so it is a lookup key as well.
		this.aliases[0] = name;
		System.arraycopy(aliases, 0, this.aliases, 1, aliases.length);
	}

	/** 集成的类型名 */
	public String getName() {
		return name;
	}

	public static IscFieldType getIscTypeByTypeName(String typeName) {
		if (typeName == null) {
			return UNKNOWN;
		}
		// The input is trimmed and lowercased; for example, " Timestamp " gives DATETIME, and an
		// unknown name gives UNKNOWN rather than null.
		IscFieldType type = TYPES.get(typeName.trim().toLowerCase(Locale.ENGLISH));
		return type == null ? UNKNOWN : type;
	}
}
