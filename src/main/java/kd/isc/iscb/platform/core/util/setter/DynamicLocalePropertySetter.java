/*
 * Converts a collection property of a DynamicObject to and from a list of maps, one map per row.
 * Writing rebuilds the rows from scratch, and reading copies every property of each row, in
 * metadata order, into a new map. Its schema entry reports type ENTRIES with a label only.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 多语言集合属性（每种语言一行）：值为Map列表，每个Map是一行（语言及各字段的文本）
 */
public class DynamicLocalePropertySetter implements Setter {

	private IDataEntityProperty prop;

	public DynamicLocalePropertySetter(IDataEntityProperty prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		DynamicObjectCollection rows = object.getDynamicObjectCollection(property);
		// Rows are cleared before the type check, so a null or non-collection value empties the
		// property instead of leaving it unchanged.
		rows.clear();
		if (!(value instanceof Collection)) {
			return;
		}
		for (Object item : (Collection<?>) value) {
			if (!(item instanceof Map)) {
				// Non-map items are skipped without adding a row, so the row count can be smaller
				// than the input size.
				continue;
			}
			DynamicObject row = rows.addNew();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) item).entrySet()) {
				String name = String.valueOf(e.getKey());
				// Keys that are not properties of the row type are ignored: with a row type having
				// name but not x, the map {name: "A", x: 1} sets only name.
				if (row.containsProperty(name)) {
					row.set(name, e.getValue());
				}
			}
		}
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(property);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(rows.size());
		for (DynamicObject row : rows) {
			// LinkedHashMap keeps the property order of the row type, so each output map lists
			// fields in metadata order.
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
				item.put(p.getName(), row.get(p.getName()));
			}
			list.add(item);
		}
		map.put(property, list);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		// No nullable or primary-key flags are written for this collection type.
		map.put("data_type", "ENTRIES");
		map.put("label", prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString());
	}
}
