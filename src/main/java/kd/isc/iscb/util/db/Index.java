/*
 * Immutable description of one index, read from a map with the keys "name", "unique" and
 * "columns". Column entries become strings and keep the collection's order.
 */
package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 表的一个索引：名称、是否唯一、按顺序的列名（数据来自 GetIndexInfo）。
 */
public class Index {

	private final String name;
	private final boolean unique;
	private final List<String> columns;

	public Index(Map<String, Object> data) {
		Object n = data.get("name");
		this.name = n == null ? null : n.toString();
		Object u = data.get("unique");
		// Accepts a Boolean or any value whose text is "true" in any case; "1" gives false.
		this.unique = u instanceof Boolean ? (Boolean) u : u != null && "true".equalsIgnoreCase(u.toString());
		Object c = data.get("columns");
		List<String> list = new ArrayList<String>();
		// A missing or non-collection "columns" value leaves the list empty.
		if (c instanceof Collection) {
			for (Object item : (Collection<?>) c) {
				list.add(String.valueOf(item));
			}
		}
		this.columns = Collections.unmodifiableList(list);
	}

	public String getName() {
		return name;
	}

	public boolean isUnique() {
		return unique;
	}

	public List<String> getColumns() {
		return columns;
	}

	@Override
	public String toString() {
		return name + (unique ? " UNIQUE " : " ") + columns;
	}
}
