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
 */
public class DataRow extends AbstractMap<String, Object> {

	private final String[] names;
	private final Object[] values;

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
		return index < 0 ? null : values[index];
	}

	public void setValue(int index, Object value) {
		values[index] = value;
	}

	public int indexOf(String name) {
		if (name == null) {
			return -1;
		}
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
		return key instanceof String ? getValue((String) key) : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return key instanceof String && indexOf((String) key) >= 0;
	}

	@Override
	public Object put(String key, Object value) {
		int index = indexOf(key);
		if (index < 0) {
			throw new IllegalArgumentException(key);
		}
		Object old = values[index];
		values[index] = value;
		return old;
	}

	@Override
	public int size() {
		return names.length;
	}

	/**
	 * 转换为可修改的普通 Map（保持列顺序）
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>(names.length * 2);
		for (int i = 0; i < names.length; i++) {
			map.put(names[i], values[i]);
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

					@Override
					public boolean hasNext() {
						return i < names.length;
					}

					@Override
					public Map.Entry<String, Object> next() {
						if (i >= names.length) {
							throw new NoSuchElementException();
						}
						final int index = i++;
						return new Map.Entry<String, Object>() {
							@Override
							public String getKey() {
								return names[index];
							}

							@Override
							public Object getValue() {
								return values[index];
							}

							@Override
							public Object setValue(Object value) {
								Object old = values[index];
								values[index] = value;
								return old;
							}
						};
					}
				};
			}

			@Override
			public int size() {
				return names.length;
			}
		};
	}
}
