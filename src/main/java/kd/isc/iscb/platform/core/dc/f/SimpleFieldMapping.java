/*
 * Copies each source record into a new nested map by way of a table that pairs a value evaluator
 * with a path setter, built from the "fields" rows of a file schema. On import, the evaluator is
 * built from the alias when one is set, or else from the field name, and the setter writes to the
 * field name using types looked up in the target metadata. On export the roles swap: the evaluator
 * is built from the field name and the setter writes to the alias, with an unknown type. mapping
 * runs every pair against one source map, and each setter splits a dotted path into nested maps,
 * spreading array values across lists of maps.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.d.EntryCollectionType;
import kd.isc.iscb.platform.core.dc.e.d.SimpleValueType;
import kd.isc.iscb.platform.core.dc.e.d.Util;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.misc.StringUtil;

public class SimpleFieldMapping {

	/**
	 * HashMap iteration order is not defined, so setters run in no fixed order; this matters when
	 * two paths share a prefix, because assignList2Map copies whatever map a setter already placed
	 * there into every list item.
	 */
	private Map<Evaluator, SimplePropertySetter> FIELD_MAPPING = new HashMap<Evaluator, SimplePropertySetter>();
	/**
	 * Property types from the metadata record named by the schema's obj_id; only import setters
	 * use it to pick a DataType.
	 */
	private Map<String, DataType> target_properties;

	public SimpleFieldMapping(DynamicObject fileSchema, DataFileAction action) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(fileSchema.get("obj_id"), "isc_metadata_schema");
		target_properties = Util.getProperties(meta);
		DynamicObjectCollection fields = fileSchema.getDynamicObjectCollection("fields");
		if (action == DataFileAction.IMPORT) {
			initImport(fields);
		} else {
			initExport(fields);
		}
	}

	private void initImport(DynamicObjectCollection fields) {
		for (DynamicObject field : fields) {
			String name = field.getString("field");
			String alias = field.getString("alias");
			Evaluator e;
			// With an alias, the source value is read by alias, but the target is still written
			// under the field name.
			if (D.s(alias) != null) {
				e = new PropertyEvaluator(alias);
			} else {
				e = new PropertyEvaluator(name);
			}
			SimplePropertySetter p = new SimplePropertySetter(name, target_properties);
			FIELD_MAPPING.put(e, p);
		}
	}

	/**
	 * 支持通过设置字段别名来完成新的导出字段值的赋值
	 * 
	 * @param fields
	 */
	private void initExport(DynamicObjectCollection fields) {
		for (DynamicObject field : fields) {
			String name = field.getString("field");
			String alias = field.getString("alias");
			SimplePropertySetter p;
			// Export reverses import: the value is read by field name and written under the alias.
			if (D.s(alias) != null) {
				p = new SimplePropertySetter(alias, DataTypeUtil.UNKNOWN_TYPE);
			} else {
				p = new SimplePropertySetter(name, DataTypeUtil.UNKNOWN_TYPE);
			}
			Evaluator e = new PropertyEvaluator(name);
			FIELD_MAPPING.put(e, p);
		}
	}

	public Map<String, Object> mapping(Map<String, Object> src) {
		Map<String, Object> tar = new HashMap<String, Object>();
		FIELD_MAPPING.forEach((k, v) -> {
			// Only the source map is passed to the evaluator; the other two arguments are null.
			Object value = k.eval(null, src, null);
			((SimplePropertySetter) v).set(tar, value);
		});
		return tar;
	}

	private static class SimplePropertySetter {

		/**
		 * Dotted property split into segments, e.g. "entry.qty" becomes ["entry", "qty"]; index in
		 * the assign methods counts along this array.
		 */
		private String[] path;
		private DataType type;

		private SimplePropertySetter(String property, Map<String, DataType> target_properties) {
			this.path = property.split("\\.");
			initDataType(target_properties);
		}

		private SimplePropertySetter(String property, DataType type) {
			this.path = property.split("\\.");
			this.type = type;
		}

		private void set(Map<String, Object> tar, Object value) {
			assign(tar, 0, value);
		}

		@SuppressWarnings("unchecked")
		private void assign(Object target, int index, Object value) {
			if (target instanceof List) {
				if (value instanceof Object[]) {
					assignList2List((List<Object>) target, index, (Object[]) value);
				} else {
					assignValue2List((List<Object>) target, index, value);
				}
			} else {
				if (value instanceof Object[]) {
					assignList2Map((Map<String, Object>) target, index, (Object[]) value);
				} else {
					assignValue2Map((Map<String, Object>) target, index, value);
				}
			}
		}

		private void assignValue2Map(Map<String, Object> target, int index, Object value) {
			// Last segment: store the value narrowed to the setter's type, replacing any earlier
			// value.
			if (index == (path.length - 1)) {
				target.put(path[index], narrow(value));
			} else if (index < path.length) {
				Object tmp = target.get(path[index]);
				if (tmp == null) {
					Map<String, Object> map = new HashMap<>();
					target.put(path[index], map);
					tmp = map;
				}
				assign(tmp, index + 1, value);
			} else {
				throw new IllegalArgumentException(
						String.format(ResManager.loadKDString("源单字段值的层级比目标单字段（%s）的层级深，请检查字段映射关系。",
								"SimpleFieldMapping_3", "isc-iscb-platform-core",
								new Object[0]),
								StringUtil.join(path)));
			}
		}

		@SuppressWarnings("unchecked")
		private void assignList2Map(Map<String, Object> target, int index, Object[] values) {
			// The existing child under this segment decides the list: none gives one empty map per
			// value; a single map is copied into each new item, keeping fields set earlier;
			// anything else is used as the existing list.
			Object t = target.get(path[index]);
			List<Map<String, Object>> targets;
			int length = values.length;
			if (t == null) {
				targets = new ArrayList<Map<String, Object>>(length);
				while (targets.size() < length) {
					Map<String, Object> item = new LinkedHashMap<String, Object>();
					targets.add(item);
				}
				target.put(path[index], targets);
			} else if (t instanceof Map) {
				targets = new ArrayList<Map<String, Object>>(length);
				Map<String, Object> tmp = (Map<String, Object>) t;
				while (targets.size() < length) {
					Map<String, Object> item = new LinkedHashMap<String, Object>(tmp.size());
					item.putAll(tmp);
					targets.add(item);
				}
				target.put(path[index], targets);
			} else {
				targets = (List<Map<String, Object>>) t;
			}
			// The next segment is assigned across the items, one value per item.
			assignList2List(targets, index + 1, values);
		}

		private void assignValue2List(List<?> targets, int index, Object value) {
			for (Object target : targets) {
				assign(target, index, value);
			}
		}

		private void assignList2List(List<?> targets, int index, Object[] values) {
			if (values.length == 0) {
				// 如果值是空，则不改变原值
				return;
			} else if ((targets.size() % values.length) != 0) {
				throw new UnsupportedOperationException(String
						.format(ResManager.loadKDString("列表长度不一致：%1$s(%2$s)", "SimpleFieldMapping_4",
								"isc-iscb-platform-core", new Object[0]),
								StringUtil.join(path), index));
			}

			// j wraps to 0 so values repeat over the items.
			for (int i = 0, j = 0; i < targets.size(); i++, j++) {
				if (j >= values.length) {
					j = 0;
				}
				assign(targets.get(i), index, values[j]);
			}
		}

		private Object narrow(Object value) {
			return type.narrow(value);
		}

		/**
		 * Walks the path through nested property maps. Each EntryCollectionType segment supplies
		 * the properties for the next segment, and the last segment's type is kept. An unknown
		 * name, or a segment below a non-entry type, gives SimpleValueType.INS. For "entry.qty",
		 * the type of qty comes from entry's child properties.
		 */
		private void initDataType(Map<String, DataType> properties) {
			DataType type = null;
			for (String name : path) {
				if (properties == null) {
					this.type = SimpleValueType.INS;
					return;
				}

				type = properties.get(name);
				if (type == null) {
					this.type = SimpleValueType.INS;
					return;
				}

				if (type instanceof EntryCollectionType) {
					properties = ((EntryCollectionType) type).getProperties();
				} else {
					properties = null;
				}
			}

			this.type = type;
		}
	}

}
