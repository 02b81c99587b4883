/*
 * Turns base-data reference values into loaded records of the referenced entity. setObjValue
 * dispatches on the input type: maps use the inherited three-step lookup, collections and
 * comma-separated strings become lists of records, and a single string or number loads one record
 * by id. Every load takes its record type from getDynamicObjectType, which chooses it from a
 * tenant setting, from an item-class type property, or from the property's own complex type. The
 * static recursiveSetValue is also used by the base class and by EntryPropSetter to build nested
 * field selections.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.session.SystemPropertyUtils;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.proxy.BusinessDataServiceHelperProxy;
import kd.isc.iscb.util.dt.D;

public class BasedataPropSetter extends AbstractComplexPropSetter {
	private BasedataProp baseData;

	public BasedataPropSetter(BasedataProp baseData) {
		// The referenced entity defaults to the property's base entity id; the second constructor
		// lets the caller name the entity instead.
		super(baseData.getBaseEntityId());
		this.baseData = baseData;
	}

	public BasedataPropSetter(BasedataProp baseData, String entity) {
		super(entity);
		this.baseData = baseData;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		if(value == null) {
			object.set(property, null);
			return;
		}
		if(value instanceof Map) {
			Map<String, Object> keys = (Map<String, Object>) value;
			setMapRefs(object, property, keys);

		} else if (value instanceof Collection) {
			setMultiRefs(object, property, (Collection<?>) value);
		} else if (value instanceof String) {
			setStringRef(object, property, (String) value);
		} else if (value instanceof Number) {
			// Numbers are converted to a long first, so in setSingleRef an integer 0 arrives as
			// Long 0 and clears the field.
			setSingleRef(object, property, D.l(value));
		} else {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("基础资料属性%1$s赋值类型不合法，实际类型：%2$s", "BasedataPropSetter_9", "isc-iscb-platform-core"), property, value.getClass().getSimpleName()));
		}
		
	}

	private void setSingleRef(DynamicObject object, String property, Object id) {
		// An id for which D.s yields null clears the field, and so does a Long 0. A string "0" is
		// not a Number, so it is still loaded.
		if(D.s(id) == null) {
			object.set(property, null);
		} else if(id instanceof Number && Long.valueOf(0L).equals(id)) {
			object.set(property, null);
		} else {
			// 多实体情况下，同一个property，有多种可能的实体
			DynamicObject obj = loadSingle(id, entity);
			object.set(property, obj);
		}
	}

	private void setStringRef(DynamicObject object, String property, String id) {
		// Only a comma after the first character splits the value: "3,4" loads ids 3 and 4, while
		// ",5" is passed whole as a single id.
		if(id.indexOf(',') > 0) {
			setMultiRefs(object, property, entity, id);
		} else {
			setSingleRef(object, property, id);
		}
	}

	/**
	 * Elements for which D.s yields null are skipped. Each other element is loaded separately, and
	 * the list is written in input order with each load result as returned.
	 */
	private void setMultiRefs(DynamicObject object, String property, Collection<?> value) {
		List<Object> refs = new ArrayList<Object>();
		for (Object id : value) {
			if(D.s(id) != null) {
				DynamicObject obj = loadSingle(id, entity);
				refs.add(obj);
			}
		}
		object.set(property, refs);
	}

	/**
	 * Same as the collection form, with the ids taken from splitting the string on commas.
	 */
	private void setMultiRefs(DynamicObject object, String property, String entity, String idList) {
		List<Object> refs = new ArrayList<Object>();
		for (String id : idList.split(",")) {
			if(D.s(id) != null) {
				DynamicObject obj = loadSingle(id, entity);
				refs.add(obj);
			}
		}
		object.set(property, refs);
	}

	private DynamicObject loadSingle(Object id, String entity) {
		DynamicObjectType type = getDynamicObjectType(entity);
		return BusinessDataServiceHelperProxy.loadSingle(id, type);
	}

	protected DynamicObjectType getDynamicObjectType(String entity) {
		// When the tenant property isc.basedata.queryall is "true", the full entity type from the
		// metadata cache is used. For item-class properties, the record type comes from the
		// sibling type property's item types keyed by entity name, falling back to the full type.
		// Otherwise the property's own complex type is used.
		String queryAll = SystemPropertyUtils.getProptyByTenant("isc.basedata.queryall", RequestContext.get().getTenantId());
		if ("true".equals(queryAll)) {
			return EntityMetadataCache.getDataEntityType(entity);
		} else if (baseData instanceof ItemClassProp) {
			String typePropName = ((ItemClassProp) baseData).getTypePropName();
			ItemClassTypeProp typeProp = (ItemClassTypeProp) baseData.getParent().getProperties().get(typePropName);
			DynamicObjectType type = (DynamicObjectType) typeProp.getItemTypes().get(entity);
			return type != null ? type : EntityMetadataCache.getDataEntityType(entity);
		}
		return baseData.getDynamicComplexPropertyType();
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "REF");
		map.put("data_schema", baseData.getBaseEntityId());
		map.put("is_nullable", !baseData.isMustInput());
		map.put("label", baseData.getDisplayName().toString());

	}

	/**
	 * 递归设置查询字段
	 */
	public static void recursiveSetValue(String property, Map<String, Object> dbRequires,
			IDataEntityType type, Map<?,?> value) {
		// value为记录关联的属性
		Map<String, Object> subRequires = null;
		// The nested map for the property is created on first use and reused afterwards, so
		// repeated selections under one property merge into one map; an existing entry is assumed
		// to be a map.
		if(!dbRequires.containsKey(property)) {
			subRequires = new HashMap<String, Object>();
			dbRequires.put(property, subRequires);
		} else {
			subRequires = (Map) dbRequires.get(property);
		}
		// 递归过滤查询字段
		SQLUtil.filterRequires(type, subRequires, (Map<String, Object>) value);
	}
}
