/*
 * Describes one open-platform parameter, built from one of several sources: a name and type, an
 * integration object field, a parameter entry row, a fixed string example, or a service flow
 * variable definition. Most constructors map an integration type name to an open-platform DataType
 * through structTypeToOpenApiType and take the example from that type's default value. The
 * package-private five-argument constructor is the common path, and it switches the type to ARRAY
 * when the value is multi-valued. The string-example constructor instead sets the STRING type
 * directly and uses its own example.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.type.Field;
import kd.isc.iscb.util.dt.D;

/**
 * 开放平台2.0 API的一个入参或出参：名称、说明、类型、示例、是否多值、是否必填
 */
public class OpenApiField {
	final String name;
	final String title;
	final String type;
	final Object example;
	final Boolean isArray;
	final boolean required;

	/** 结构或简单类型的字段，说明同名称 */
	public OpenApiField(String name, String structType) {
		this(name, name, structType, false, false);
	}

	/** 集成对象的属性，集成对象为空时按任意类型 */
	public OpenApiField(String fieldName, MetaDataSchema metaData) {
		// With no schema, or no such field, the type becomes ANY, the title falls back to the name
		// and required is false.
		Field f = metaData == null ? null : metaData.getField(fieldName);
		String dataType = f == null ? null : f.getDataTypeName();
		DataType dt = structTypeToOpenApiType(dataType);
		this.name = fieldName;
		this.title = f == null ? fieldName : f.getLabel();
		this.type = dt.type();
		this.example = dt.defaultValue();
		// Here isArray only reflects an ENTRIES type name, which the mapping above already turns
		// into ARRAY.
		this.isArray = isEntries(dataType);
		this.required = f != null && f.isRequired();
	}

	/** 由参数分录行构造，分别指定名称、说明、类型所在的字段 */
	public OpenApiField(DynamicObject param, String nameField, String titleField, String typeField) {
		// The required column is optional in the row; a row without it gives a parameter that is
		// not required.
		this(param.getString(nameField), param.getString(titleField), param.getString(typeField),
				isEntries(param.getString(typeField)), param.containsProperty("required") && param.getBoolean("required"));
	}

	/** 字符串类型的字段，指定示例 */
	public OpenApiField(String name, String title, String example) {
		this.name = name;
		this.title = title;
		this.type = DataType.STRING.type();
		this.example = example;
		this.isArray = Boolean.FALSE;
		this.required = false;
	}

	/** 服务流程变量定义 */
	public OpenApiField(Map<String, Object> varDefine, String type) {
		// is_array is converted with D.x, and a variable parameter is never marked required.
		this(D.s(varDefine.get("name")), title(varDefine), type, D.x(varDefine.get("is_array")), false);
	}

	OpenApiField(String name, String title, String dataType, boolean isArray, boolean required) {
		DataType dt = structTypeToOpenApiType(dataType);
		this.name = name;
		// A null title falls back to the name.
		this.title = title == null ? name : title;
		// Array takes priority over the element type; for example, data type long with isArray
		// true gives the ARRAY type and the ARRAY default example, not LONG.
		this.type = isArray ? DataType.ARRAY.type() : dt.type();
		this.example = isArray ? DataType.ARRAY.defaultValue() : dt.defaultValue();
		this.isArray = isArray;
		this.required = required;
	}

	private static String title(Map<String, Object> varDefine) {
		String title = D.s(varDefine.get("title"));
		// Falls back to the variable name when no title is given.
		return title == null ? D.s(varDefine.get("name")) : title;
	}

	private static boolean isEntries(String dataType) {
		// A prefix match, so any type name starting with ENTRIES counts as multi-valued.
		return dataType != null && dataType.startsWith("ENTRIES");
	}

	/** 集成的数据类型转为开放平台的参数类型 */
	public static DataType structTypeToOpenApiType(String type) {
		// Null means the type is unknown and maps to ANY.
		if (type == null) {
			return DataType.ANY;
		}
		if (type.startsWith("ENTRIES")) {
			return DataType.ARRAY;
		}
		// Matching ignores case under English locale rules; for example, DateTime maps to DATE,
		// and a name not listed, such as char, falls through to ANY.
		switch (type.toLowerCase(Locale.ENGLISH)) {
		case "string":
		case "text":
			return DataType.STRING;
		case "int":
		case "integer":
			return DataType.INTEGER;
		case "long":
			return DataType.LONG;
		case "decimal":
		case "bigdecimal":
		case "double":
			return DataType.BIGDECIMAL;
		case "boolean":
			return DataType.BOOLEAN;
		case "date":
		case "datetime":
		case "time":
			return DataType.DATE;
		case "struct":
		case "ref":
		case "map":
			return DataType.OBJECT;
		case "list":
		case "array":
		case "set":
			return DataType.ARRAY;
		default:
			return DataType.ANY;
		}
	}
}
