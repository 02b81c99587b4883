/*
 * Wraps one property row of an integration object together with that object's record. Columns are
 * read from the row on demand, and the data type is resolved once. ENTRIES and STRUCT properties
 * get an EntryType built from the row and its owner, so that nested fields can be resolved. All
 * other type names go to the DataTypes registry.
 */
package kd.isc.iscb.platform.core.cache.data.type;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

/**
 * 集成对象的属性（prop_entryentity 的一行）
 *
 */
public class Field {

	private final DynamicObject item;
	private final DynamicObject owner;
	/**
	 * Filled by the first call to getDataType and reused after that.
	 */
	private DataType dataType;

	public Field(DynamicObject item, DynamicObject meta) {
		this.item = item;
		this.owner = meta;
	}

	public String getName() {
		return item.getString("prop_name");
	}

	public String getLabel() {
		return item.getString("prop_label");
	}

	/** 属性定义的数据类型名，如 string、ENTRIES */
	public String getDataTypeName() {
		return item.getString("data_type");
	}

	public boolean isRequired() {
		return item.getBoolean("required");
	}

	public boolean isPrimaryKey() {
		return item.getBoolean("is_primary_key");
	}

	public boolean isEncrypt() {
		// is_encrypt is checked for first because a row may lack that column. A missing column
		// counts as not encrypted.
		return item.containsProperty("is_encrypt") && item.getBoolean("is_encrypt");
	}

	public String getDataSchema() {
		String schema = item.getString("data_schema");
		// A null schema is turned into an empty string so callers can compare it without a null
		// check.
		return schema == null ? "" : schema;
	}

	/** 分录、结构类型的属性为 EntryType，其他按名称取预定义类型 */
	public DataType getDataType() {
		DataType type = this.dataType;
		if (type == null) {
			String name = getDataTypeName();
			if ("ENTRIES".equals(name) || "STRUCT".equals(name)) {
				type = new EntryType(item, owner);
			} else {
				type = DataTypes.get(name);
			}
			this.dataType = type;
		}
		return type;
	}
}
