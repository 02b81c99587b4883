/*
 * Converts incoming values for a multi-select basedata property into rows of that property's
 * collection, and reads such a collection back as a list of primary keys. setObjValue turns null,
 * collections, lists, arrays, JSON-array strings and single values into an array. setRefs then
 * clears the collection and refills it, either from ids checked by checkExistedId or from
 * condition maps resolved by loadFromMap. setSchema and setRequiresMap describe the field in
 * schema and requirement maps, and the latter hands nested maps to BasedataPropSetter.
 */
package kd.isc.iscb.platform.core.util.setter;

import com.alibaba.fastjson.JSON;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class MulBasedataPropSetter implements Setter {
	/**
	 * Its name, referenced entity and display metadata drive setMapValue, setSchema and
	 * setRequiresMap, while setObjValue works from the target object's own collection type.
	 */
	private MulBasedataProp mulBasedataProp;

	public MulBasedataPropSetter(MulBasedataProp mulBasedataProp) {
		this.mulBasedataProp = mulBasedataProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		if (value == null) {
			object.set(property, null);
		} else if (value instanceof DynamicObjectCollection) {
			// A ready collection is stored as given with no lookups; a bracketed string such as
			// "[1,2]" is parsed as a JSON array with one reference per element, and any other
			// string is one id.
			object.set(property, value);
		} else if (value instanceof List) {
			setRefs(object, property, ((List<?>) value).toArray());
		} else if (value instanceof Object[]) {
			setRefs(object, property, (Object[]) value);
		} else if (value instanceof String) {
			String str = D.s(value);
			if (str.startsWith("[") && str.endsWith("]")) {
				setRefs(object, property, JSON.parseArray(str).toArray());
			} else {
				setRefs(object, property, new Object[] { str });
			}
		} else {
			setRefs(object, property, new Object[] { value });
		}
	}

	private void setRefs(DynamicObject object, String property, Object[] values) {
		DynamicObjectCollection rows = object.getDynamicObjectCollection(property);
		// The old rows are cleared before the emptiness check, so an empty array leaves the
		// property with no rows rather than keeping old ones.
		rows.clear();
		if (CollectionUtils.isEmpty(values))
			return;

		// Each row holds its reference in "fbasedataid", and that property's complex type is the
		// referenced entity used for id lookups.
		BasedataProp bdProp = (BasedataProp) rows.getDynamicObjectType().getProperties().get("fbasedataid");
		BasedataEntityType refType = (BasedataEntityType) bdProp.getComplexType();
		Map<Object, DynamicObject> map;
		// Only the first element picks the mode: if it is a Map, every element must be a Map,
		// otherwise every element is treated as an id.
		if (values[0] instanceof Map) {
			map = loadFromMap(values, bdProp);
		} else {
			Object[] ids = formatIdArray(values, bdProp);
			map = BusinessDataServiceHelper.loadFromCache(ids, refType);
			checkExistedId(ids, refType, map);
		}
		// One row is added per map entry, so an id given twice yields a single row, and rows
		// follow the map's iteration order.
		for (DynamicObject bdObj : map.values()) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			bdProp.setValue(row, bdObj);
			rows.add(row);
		}
	}

	private Map<Object, DynamicObject> loadFromMap(Object[] params, BasedataProp bdProp) {
		Map<Object, DynamicObject> map = new HashMap<>(params.length);
		for (Object filter : params) {
			if (!(filter instanceof Map)) {
				throw new IllegalArgumentException(String.format(
						ResManager.loadKDString("当前多选基础资料赋值'%s'不是Map格式，与第一个不一致，请修改。", "MulBasedataPropSetter_10",
								"isc-iscb-platform-core", new Object[0]),
						filter));
			}
			// Maps whose values are all null or "" are skipped and add no row.
			if (isEmptyMap((Map<String, Object>) filter)) {
				continue;
			}

			// The copy keeps the caller's map intact while "id" and "$default" are removed, and
			// the remaining entries become equality filters.
			Map<String, Object> temp = new HashMap<>((Map<String, Object>) filter);
			String entity = bdProp.getBaseEntityId();
			Object id = formatId(bdProp, temp.remove("id"));
			Object defaultValue = formatId(bdProp, temp.remove("$default"));
			QFilter[] filters = prepareFilters(temp);
			// Lookup order is "id" first, then the remaining field filters, then "$default", and
			// an IscBizException is thrown if none finds a record; e.g.
			// {"number":"A01","$default":100} queries number = A01 and loads record 100 only when
			// nothing matches.
			if (id != null && QueryServiceHelper.exists(entity, id)) {
				DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
				map.put(id, object);
			} else if (!temp.isEmpty() && QueryServiceHelper.exists(entity, filters)) {
				Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entity, filters);
				int count = objects.size();
				// A condition must identify exactly one record, and a filter matching several
				// records is rejected.
				if (count != 1) {
					throw new IscBizException(String.format(
							ResManager.loadKDString("根据条件%1$s在实体%2$s中查到%3$s条记录。", "MulBasedataPropSetter_11",
									"isc-iscb-platform-core", new Object[0]),
							temp, entity, count));
				}
				map.putAll(objects);
			} else if (defaultValue != null && QueryServiceHelper.exists(entity, defaultValue)) {
				DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(defaultValue, entity);
				map.put(defaultValue, object);
			} else {
				throw new IscBizException(String.format(
						ResManager.loadKDString("根据条件%1$s在实体%2$s中查询不到记录。", "MulBasedataPropSetter_12",
								"isc-iscb-platform-core", new Object[0]),
						temp, entity));
			}
		}
		return map;
	}

	/**
	 * Returns true when every value is null or "", which includes a map with no entries.
	 */
	private boolean isEmptyMap(Map<String, Object> valueMap) {
		boolean isEmpty = true;
		for (Object value : valueMap.values()) {
			if (value != null && !"".equals(value)) {
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}

	private Object[] formatIdArray(Object[] values, BasedataProp bdProp) {
		// A LongProp key turns each id into a long, otherwise into a string, so "123" becomes 123L
		// and matches the key type used by loadFromCache.
		boolean isLong = bdProp.getRefIdProp() instanceof LongProp;
		Object[] ids = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			ids[i] = isLong ? D.l(values[i]) : D.s(values[i]);
		}
		return ids;
	}

	private Object formatId(BasedataProp bdProp, Object id) {
		// A null id goes to D.s rather than D.l.
		if (id == null || !(bdProp.getRefIdProp() instanceof LongProp)) {
			return D.s(id);
		} else {
			return D.l(id);
		}
	}

	private QFilter[] prepareFilters(Map<String, Object> map) {
		QFilter[] filters = new QFilter[map.size()];
		int i = 0;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = D.s(entry.getKey());
			// Each key is used as a field name with "=", so {"number":"A01"} gives number = A01.
			filters[i++] = new QFilter(key, "=", entry.getValue());
		}
		return filters;
	}

	private void checkExistedId(Object[] values, BasedataEntityType refType, Map<Object, DynamicObject> map) {
		// If nothing loaded, all requested ids are listed in the error; otherwise each id must be
		// a key of the loaded map.
		if (map.isEmpty()) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("实体%1$s中不存在id=%2$s的记录!", "MulBasedataPropSetter_13",
							"isc-iscb-platform-core", new Object[0]),
					refType.getName(), Arrays.toString(values)));
		}
		Set<Object> keys = map.keySet();
		int dbType = refType.getPrimaryKey().getDbType();
		for (Object id : values) {
			Object realId = id;
			// For BIGINT or INTEGER primary keys the id is converted to long before the lookup, so
			// "5" matches the key 5L.
			if (dbType == Types.BIGINT || dbType == Types.INTEGER) {
				realId = D.l(id);
			}
			if (!keys.contains(realId)) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("实体%1$s中不存在id=%2$s的记录!", "MulBasedataPropSetter_13",
								"isc-iscb-platform-core", new Object[0]),
						refType.getName(), id));
			}
		}
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		// Reads and writes under the property's own name, not the property argument; a value that
		// is not a collection leaves the map unchanged.
		String name = this.mulBasedataProp.getName();
		Object val = obj.get(name);
		if (val instanceof DynamicObjectCollection) {
			DynamicObjectCollection c = (DynamicObjectCollection) val;
			List<Object> refs = new ArrayList<>(c.size());
			for (DynamicObject d : c) {
				Object value = d.get("fbasedataid");
				// A row may hold a loaded object or a raw id, so the object's primary key or the
				// raw value is collected.
				if (value instanceof DynamicObject) {
					refs.add(((DynamicObject) value).getPkValue());
				} else {
					refs.add(value);
				}
			}
			map.put(name, refs);
		}
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", CommonUtil.formatDataType(this.mulBasedataProp.getPropertyType().getSimpleName()));
		map.put("data_schema", this.mulBasedataProp.getBaseEntityId());
		// is_nullable is the inverse of must-input, and a missing display name gives an empty
		// label.
		map.put("is_nullable", !this.mulBasedataProp.isMustInput());
		map.put("label",
				this.mulBasedataProp.getDisplayName() != null ? this.mulBasedataProp.getDisplayName().toString() : "");
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		// A null requirement is skipped; a Map is expanded against the metadata of the property's
		// complex type by BasedataPropSetter.recursiveSetValue, and any other value is copied as
		// is.
		Object value = requires.get(property);
		IDataEntityType type = EntityMetadataCache.getDataEntityType(this.mulBasedataProp.getComplexType().getName());
		if (value != null) {
			if (value instanceof Map) {
				BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<String, Object>) value);
			} else {
				dbRequires.put(property, value);
			}
		}
	}
}
