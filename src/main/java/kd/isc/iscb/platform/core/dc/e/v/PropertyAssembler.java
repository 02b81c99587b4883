/*
 * Writes a value into a nested target map along a dot-separated property path, where a segment
 * ending in "[]" marks a list of entry rows. set starts a recursion in assign, which walks one
 * path segment per level and picks assignValue2Map, assignList2Map, assignValue2List or
 * assignList2List according to whether the current target is a map or a list and whether the value
 * is a single value or an Object[]. When index is positive, splitTarget works only on the
 * first-level rows tagged with "#" equal to index, creating tagged copies on first use, so one
 * source row can fill several target rows. Leaf values are narrowed to the target field's data
 * type, which is resolved once from the DataCopyTransformer and cached.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class PropertyAssembler {
	private String property;
	private DataCopyTransformer cfg;
	private String[] path;
	/**
	 * One flag per path segment, true where the segment was written with "[]"; null when the
	 * property has no "[]" at all, and assign then spreads every Object[] into rows.
	 */
	private boolean[] entriesFlag; 
	/**
	 * Row-split number: zero or negative writes straight into the target, positive selects the
	 * rows tagged with this "#" value.
	 */
	private int index;
	
	/**
	 * Cached leaf data type; stays null until the first leaf write calls narrow.
	 */
	private DataType type;
	
	public PropertyAssembler(DataCopyTransformer cfg, String property, int index) {
		this.property = property;
		this.cfg = cfg;
		this.index = index;
		path = property.split("\\.");
		// A single-segment path is a header field, which has only one row, so it cannot be split
		// into numbered rows.
		if(path.length == 1 && this.index > 0) {
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("字段（%s）不支持单行拆分多行，请不要重复设置为目标单字段！", "PropertyAssembler_6", "isc-iscb-platform-core", new Object[0]), property)); //字段（%s）不支持单行拆分多行，请不要重复设置为目标单字段！
		}
		if(property.contains("[]")) {
			entriesFlag = new boolean[path.length];
			for(int i = 0; i < path.length; i++) {
				String key = path[i];
				// The assignment inside the condition records the flag and strips the suffix, e.g.
				// "entry[].qty" gives path {"entry","qty"} and flags {true,false}.
				if(entriesFlag[i] = key.endsWith("[]")) {
					path[i] = key.substring(0, key.length() - 2);
				}
			}
		} else {
			entriesFlag = null;
		}
	}
	
	public String getProperty() {
		return property;
	}
	
	public String getField() {
		if(path.length == 1) {
			return path[0];
		}
		throw new IscBizException(String.format(ResManager.loadKDString("%s不是主表字段！", "PropertyAssembler_7", "isc-iscb-platform-core", new Object[0]), StringUtil.join(path))); //%s不是主表字段！
	}
	
	public String[] getPath() {
		// Returns a copy so callers cannot change the stored path.
		return path.clone();
	}
	
	public String getPath(int index) {
		return path[index];
	}
	
	public int getPathLength() {
		return path.length;
	}

	@SuppressWarnings("unchecked")
	public void set(Map<String, Object> target, Object value) {
		if(index <= 0) {
			assign(target, 0, value);
		} else {
			splitTarget(target, value);
		}
	}

	@SuppressWarnings({ "unchecked" })
	private void splitTarget(Map<String, Object> target, Object value) {
		// A first segment that holds a single map is wrapped in a one-element list and stored
		// back, so slice can append tagged rows to it.
		Object tmp = target.get(path[0]);
		if(tmp instanceof Map) {
			List<Object> list = new ArrayList<Object>();
			list.add(tmp);
			target.put(path[0], list);
			tmp = list;
		}
		// Recursion starts at segment 1 because slice has already selected the rows of segment 0.
		List<?> targets = slice((List<Map<String, Object>>)tmp);
		if(value instanceof Object[]) {
			assignList2List(targets, 1, (Object[])value);
		} else {
			assignValue2List(targets, 1, value);
		}
	}

	/**
	 * Returns the rows whose "#" equals index; if there are none, copies every untagged row, tags
	 * the copy with index, appends the copies to list and returns them, so a later call with the
	 * same index finds them. Example: rows [A] with index 2 leaves list as [A, A'] where A' is A
	 * plus "#"=2, and returns [A'].
	 */
	private List<Map<String, Object>> slice(List<Map<String, Object>> list) {
		List<Map<String, Object>> items = new ArrayList<>(Math.max(1, list.size() / 2));
		for(Map<String, Object> item : list) {
			if(D.i(item.get("#")) == index) {
				items.add(item);
			}
		}
		if(items.size() > 0) {
			return items;
		}
		for(Map<String, Object> item : list) {
			if(!item.containsKey("#")) {
				Map<String, Object> e = new HashMap<>();
				e.put("#", index);
				e.putAll(item);
				items.add(e);
			}
		}
		list.addAll(items);
		return items;
	}

	@SuppressWarnings("unchecked")
	private void assign(Object target, int index, Object value) {
		if(target instanceof List) {
			if(value instanceof Object[]) {
				assignList2List((List<Object>)target, index, (Object[])value);
			} else {
				assignValue2List((List<Object>)target, index, value);
			}
		} else {
			if(value instanceof Object[]) {
				// With entry flags present, an array reaching a segment not marked "[]" is passed
				// down as one value instead of being spread into rows.
				if(entriesFlag != null && !entriesFlag[index]) {
					assignValue2Map((Map<String, Object>)target, index, value);
				} else {
					assignList2Map((Map<String, Object>)target, index, (Object[])value);
				}
			} else {
				assignValue2Map((Map<String, Object>)target, index, value);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void assignValue2Map(Map<String, Object> target, int index, Object value) {
		// The last segment receives the narrowed value; a middle segment gets an empty HashMap
		// when absent and the recursion continues one level down.
		if(index == path.length - 1) {
			target.put(path[index], narrow(value));
		} else if(index < path.length) {
			Object tmp = target.get(path[index]);
			if(tmp == null) {
				Map<String, Object> map = new HashMap<String, Object>();
				target.put(path[index], map);
				tmp = map;
			}
			assign(tmp, index + 1, value);
		} else {
			// Reached when an array value still has elements after the last segment has been
			// spread into rows, i.e. the value nests deeper than the path.
			throw new IllegalArgumentException(String.format(ResManager.loadKDString(
					"源单字段值的层级比目标单字段（%s）的层级深，请检查字段映射关系。", "PropertyAssembler_8", "isc-iscb-platform-core", new Object[0]),
					StringUtil.join(path))); //源单字段值的层级比目标单字段（%s）的层级深，请检查字段映射关系。
		}
	}

	private Object narrow(Object value) {
		if(type == null) {
			initDataType();
		}
		return type.narrow(value);
	}

	private void initDataType() {
		// For a table target a one-segment path is looked up as a header column and a longer one
		// as segment 1 in the entry table named by segment 0; "$id", "$pk" and unknown columns get
		// UNKNOWN_TYPE.
		if(cfg.targetIsTable()) {
			if(path.length == 1) {
				Column field = cfg.getTargetTable().findField(path[0]);
				if(field != null) {
					type = field.getDataType();
				} else {
					type = DataTypeUtil.UNKNOWN_TYPE;
				}
			} else {
				String column = path[1];
				if ("$id".equals(column) || "$pk".equals(column)) {
					type = DataTypeUtil.UNKNOWN_TYPE;
				} else {
					Table table = cfg.getTargetEntryTable(path[0]);
					Column field = table.findField(column);
					if(field != null) {
						type = field.getDataType();
					} else {
						type = DataTypeUtil.UNKNOWN_TYPE;
					}
				}
			}
		} else {
			// Otherwise a two-segment path with a known entry table reads the column type
			// directly, and every other case asks the transformer for the type of the whole path.
			if(path.length == 2) {
				Table table = cfg.findTargetEntryTable(path[0]);
				if(table != null) {
					String column = path[1];
					if ("$id".equals(column) || "$pk".equals(column)) {
						type = DataTypeUtil.UNKNOWN_TYPE;
					} else {
						type = table.getField(column).getDataType();
					}
					return;
				}
			}
			type = cfg.getTargetPropertyDataType(path);
		}
	}

	/**
	 * Makes sure path[index] holds a list of rows: when absent, values.length empty rows; when a
	 * single map, values.length copies of it; an existing list is reused unchanged. Example: three
	 * values over an existing map {a:1} give three rows {a:1} before the values are distributed.
	 */
	private void assignList2Map(Map<String, Object> target, int index, Object[] values) {
		Object t = target.get(path[index]);
		List<Object> targets;
		int length = values.length;
		if(t == null) {
			targets = new ArrayList<Object>(length);
			while(targets.size() < length) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				targets.add(item);
			}
			target.put(path[index], targets);
		} else if(t instanceof Map) {
			targets = new ArrayList<Object>(length);
			@SuppressWarnings("unchecked")
			Map<String, Object> tmp = (Map<String, Object>)t;
			while(targets.size() < length) {
				Map<String, Object> item = new LinkedHashMap<String, Object>(tmp.size());
				item.putAll(tmp);
				targets.add(item);
			}
			target.put(path[index], targets);
		} else {
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>)t;
			targets = list;
		}
		assignList2List(targets, index + 1, values);
	}

	/**
	 * Writes the same value into every target at the same segment.
	 */
	private void assignValue2List(List<?> targets, int index, Object value) {
		for(Object target : targets) {
			assign(target, index, value);
		}
	}

	/**
	 * Values are cycled over the targets, so the target count must be a multiple of the value
	 * count. Example: four targets and two values get v0,v1,v0,v1; three targets and two values
	 * throw. An empty array leaves the targets unchanged and keeps the modulo from dividing by
	 * zero.
	 */
	private void assignList2List(List<?> targets, int index, Object[] values) {
		if(values.length == 0) {
			return;
		}
		if(targets.size() % values.length != 0) {
			throw new UnsupportedOperationException(String.format(ResManager.loadKDString("列表长度不一致：%1$s(%2$s)", "PropertyAssembler_9", "isc-iscb-platform-core", new Object[0]), StringUtil.join(path), index));
		}
		for(int i = 0, j = 0; i < targets.size(); i++, j++) {
			if(j >= values.length) {
				j = 0;
			}
			assign(targets.get(i), index, values[j]);
		}
	}
	
	@Override
	public String toString() {
		// Only index 0 prints the bare path; any other index, negative included, is appended in
		// brackets.
		if(index == 0) {
			return StringUtil.join(path, ".");
		} else {
			return StringUtil.join(path, ".") + "[" + index + "]";				
		}
	}

}
