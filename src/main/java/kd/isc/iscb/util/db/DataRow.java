/*
 * Stores a query row as two parallel arrays plus a lazily created LinkedHashMap for keys that
 * match no column. Every lookup resolves a name to an index with an exact pass and then a
 * case-insensitive pass. Writes to a known column therefore change the array in place, whatever
 * the spelling, while all other keys go to the extra map. Iteration yields the columns in order
 * and then the extras.
 */
package kd.isc.iscb.util.db;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * 查询结果中的一行数据：按列顺序保存列名和值，可按列名（先精确匹配，再忽略大小写）或列序号取值。
 * 放入查询结果以外的键时另存（如处理过程中附加的 $action 等），删除只对附加的键有效。
 */
public class DataRow extends AbstractMap<String, Object> {

	/**
	 * The arrays are held as given, not copied, so put and setValue write into the caller's values
	 * array.
	 */
	private final String[] names;
	private final Object[] values;
	/**
	 * Because put sends every case-insensitive column match to the arrays, this map never holds a
	 * key that matches a column name.
	 */
	private Map<String, Object> extra;

	public DataRow(String[] names, Object[] values) {
		if (names.length != values.length) {
			throw new IllegalArgumentException("names.length != values.length");
		}
		this.names = names;
		this.values = values;
	}

	public int getFieldCount() {
		return names.length;
	}

	public String getName(int index) {
		return names[index];
	}

	public Object getValue(int index) {
		return values[index];
	}

	public Object getValue(String name) {
		int index = indexOf(name);
		if (index >= 0) {
			return values[index];
		}
		return extra == null ? null : extra.get(name);
	}

	public int indexOf(String name) {
		if (name == null) {
			return -1;
		}
		// The exact pass runs first, so if both Id and ID are columns, Id picks its own column
		// rather than the first case-insensitive match.
		for (int i = 0; i < names.length; i++) {
			if (name.equals(names[i])) {
				return i;
			}
		}
		for (int i = 0; i < names.length; i++) {
			if (name.equalsIgnoreCase(names[i])) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object get(Object key) {
		// Keys that are not strings never match and return null.
		return key instanceof String ? getValue((String) key) : null;
	}

	@Override
	public boolean containsKey(Object key) {
		if (!(key instanceof String)) {
			return false;
		}
		return indexOf((String) key) >= 0 || extra != null && extra.containsKey(key);
	}

	@Override
	public Object put(String key, Object value) {
		// For example, put("ID", 5) on a row with the column id overwrites that column's value
		// instead of adding a new key.
		int index = indexOf(key);
		if (index >= 0) {
			Object old = values[index];
			values[index] = value;
			return old;
		}
		if (extra == null) {
			extra = new LinkedHashMap<String, Object>();
		}
		return extra.put(key, value);
	}

	@Override
	public Object remove(Object key) {
		// Column keys cannot be removed; for them this returns null and the row is unchanged.
		return extra == null ? null : extra.remove(key);
	}

	@Override
	public int size() {
		// The size counts every column plus any extra keys.
		return names.length + (extra == null ? 0 : extra.size());
	}

	/**
	 * 转换为可修改的普通 Map（保持列顺序）
	 */
	public Map<String, Object> toMap() {
		// Column values come first, then extra keys; there is no overlap, so no entry overwrites
		// another.
		Map<String, Object> map = new LinkedHashMap<String, Object>(size() * 2);
		for (int i = 0; i < names.length; i++) {
			map.put(names[i], values[i]);
		}
		if (extra != null) {
			map.putAll(extra);
		}
		return map;
	}

	@Override
	public Set<Map.Entry<String, Object>> entrySet() {
		return new AbstractSet<Map.Entry<String, Object>>() {
			@Override
			public Iterator<Map.Entry<String, Object>> iterator() {
				return new Iterator<Map.Entry<String, Object>>() {
					private int i = 0;
					private Iterator<Map.Entry<String, Object>> more;

					@Override
					public boolean hasNext() {
						if (i < names.length) {
							return true;
						}
						// The iterator for the extra entries is created only after the columns are
						// exhausted.
						if (more == null && extra != null) {
							more = extra.entrySet().iterator();
						}
						return more != null && more.hasNext();
					}

					@Override
					public Map.Entry<String, Object> next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						if (i < names.length) {
							// Column entries are created fresh on each step and are bound to their
							// index.
							return new Cell(i++);
						}
						return more.next();
					}
				};
			}

			@Override
			public int size() {
				return DataRow.this.size();
			}
		};
	}

	/**
	 * An entry whose setValue also writes back into the row's values array; getValue returns the
	 * value as it was when the entry was created, unless it is changed through this entry.
	 */
	private final class Cell extends AbstractMap.SimpleEntry<String, Object> {
		private static final long serialVersionUID = 1L;
		private final int index;

		Cell(int index) {
			super(names[index], values[index]);
			this.index = index;
		}

		@Override
		public Object setValue(Object value) {
			values[index] = value;
			return super.setValue(value);
		}
	}
}
