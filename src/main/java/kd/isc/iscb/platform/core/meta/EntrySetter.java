/*
 * Copies lists from a meta_info map into the entry rows of an entity object. Each constant names
 * the meta_info key, the entry, and pairs of entry field and item key. init clears the entry and
 * adds one row per map item. It copies each pair present on both sides and derives the required
 * flag.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.isc.iscb.util.dt.D;

/**
 * 把元数据信息（meta_info）中的列表写入集成对象（isc_metadata_schema）的分录：
 * 每项的 name、label、data_type、data_schema 等写到分录对应的字段，分录原有的行被替换
 */
enum EntrySetter {

	PROPERTIES("properties", "prop_entryentity", new String[][] { { "prop_name", "name" }, { "prop_label", "label" },
			{ "data_type", "data_type" }, { "data_schema", "data_schema" }, { "is_primary_key", "is_primary_key" },
			{ "prop_remark", "remark" } }),

	CONSTS("consts", "consts_entryentity", new String[][] { { "const_index", "index" }, { "const_value", "name" },
			{ "const_label", "label" }, { "const_remark", "remark" } }),

	FLEX("flex", "flex_entryentity", new String[][] { { "flex_name", "name" }, { "flex_label", "label" },
			{ "data_type", "data_type" }, { "data_schema", "data_schema" } }),

	ACTIONS("actions", "action_entryentity", new String[][] { { "action_name", "name" }, { "action_label", "label" },
			{ "action_type", "type" } }),

	EVENTS("events", "event_entryentity", new String[][] { { "event_name", "name" }, { "event_label", "label" },
			{ "event_type", "type" } }),

	/**
	 * param_type and data_type both take the item's data_type, so whichever of these fields the
	 * entry type has gets filled; RETURNS does the same.
	 */
	PARAMS("params", "param_entryentity", new String[][] { { "param_number", "name" }, { "param_label", "label" },
			{ "param_type", "data_type" }, { "param_schema", "data_schema" }, { "data_type", "data_type" },
			{ "data_schema", "data_schema" } }),

	RETURNS("returns", "result_entryentity", new String[][] { { "result_number", "name" }, { "result_label", "label" },
			{ "result_type", "data_type" }, { "result_schema", "data_schema" }, { "data_type", "data_type" },
			{ "data_schema", "data_schema" } });

	/**
	 * Key of the list inside meta_info.
	 */
	private final String key;
	private final String entry;
	/**
	 * Each pair is {entry field, item key}.
	 */
	private final String[][] fields;

	EntrySetter(String key, String entry, String[][] fields) {
		this.key = key;
		this.entry = entry;
		this.fields = fields;
	}

	void init(DynamicObject object, Map<String, Object> meta_info) {
		// Entities without this entry are left untouched.
		if (!object.getDataEntityType().getProperties().containsKey(entry)) {
			return;
		}
		DynamicObjectCollection rows = object.getDynamicObjectCollection(entry);
		// Rows are cleared before the list is read, so a missing or non-list value leaves the
		// entry empty.
		rows.clear();
		Object list = meta_info.get(key);
		if (!(list instanceof List)) {
			return;
		}
		DataEntityPropertyCollection props = rows.getDynamicObjectType().getProperties();
		for (Object o : (List<?>) list) {
			// Items that are not maps are skipped without adding a row.
			if (!(o instanceof Map)) {
				continue;
			}
			Map<?, ?> item = (Map<?, ?>) o;
			DynamicObject row = rows.addNew();
			for (String[] field : fields) {
				// A field is set only when the entry has it and the item has the key; a key
				// present with a null value still sets null.
				if (props.containsKey(field[0]) && item.containsKey(field[1])) {
					row.set(field[0], item.get(field[1]));
				}
			}
			if (props.containsKey("required")) {
				Object required = item.get("required");
				// An explicit required value wins; otherwise, when is_nullable is present, its D.x
				// value is negated. With neither key, D.x of null is stored.
				if (required == null && item.containsKey("is_nullable")) {
					required = !D.x(item.get("is_nullable"));
				}
				row.set("required", D.x(required));
			}
		}
	}
}
