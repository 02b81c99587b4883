/*
 * Moves a flex (multi-dimension) property between a DynamicObject and plain maps. To write,
 * setObjValue takes one of two values. A Long is the id of an existing flex data row, and its
 * fvalue must exist. A map of dimension field to value goes through buildResultMap, which resolves
 * nested filter maps to basedata or assistant-data ids; buildFlexEntireData then makes typed
 * FlexData entries, FlexService saves them, and writeFlex attaches the saved id. To read,
 * setMapValue reloads the owning bill, or the parent bill for an entry row, and takes the stored
 * value string. From it, the code either looks up the flex-table id or, when requires asks for a
 * map, expands each dimension from the parsed JSON.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.flex.FlexService;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class FlexPropSetter implements Setter {

	/**
	 * Source of the flex type id, the flex data table alias and DB route, and the base property
	 * key used by every lookup below.
	 */
	private FlexProp prop;

	public FlexPropSetter(FlexProp prop) {
		this.prop = prop;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// Long 为已有弹性域数据的 id，Map 为各维度字段的值
		if (value instanceof Long) {
			// The id is checked against the flex data table before it is attached; see
			// setFlexById.
			setFlexById(object, property, value);
		} else if (value instanceof Map) {
			// Dimension values that are themselves maps are turned into ids here, so the map
			// passed on holds only scalars.
			Map<String, Object> resultmap = buildResultMap((Map<String, Object>) value);

			// A one-element list, because the save service takes a batch.
			List<FlexEntireData> flexEntireDatas = new ArrayList<FlexEntireData>(1);
			FlexEntireData fet = buildFlexEntireData(resultmap, flexEntireDatas);
			// Any other value type, null included, falls through both branches and leaves the
			// object unchanged.
			FlexService.batchSaveFlexData(this.prop.getFlexTypeId(), flexEntireDatas);
			// The id read from fet after the save is the one attached to the object.
			writeFlex(object, property, fet.getId());
		}
	}

	/**
	 * Wraps fetID in a DynamicObject of the flex entity type built by buildDt and stores it under
	 * the FlexProp's own name, not under the property argument.
	 */
	public void writeFlex(DynamicObject object, String property, long fetID) {
		FlexEntityType dt = buildDt(object, property);
		DynamicObject flexData = new DynamicObject(dt, fetID);
		object.set(this.prop.getName(), flexData);
	}

	/**
	 * Builds the flex entity type for the bill that owns obj. For an entry row the parent entity's
	 * name is used, so header and entry rows resolve against the same bill. The base property
	 * named by the FlexProp must already hold a value on obj, because its entity name, pk and flex
	 * property select which flex dimensions apply.
	 */
	public FlexEntityType buildDt(DynamicObject obj, String property) {
		String entity;
		// 父单据
		if (obj.getDataEntityType() instanceof EntryType) {
			entity = obj.getDataEntityType().getParent().getName();
		} else {
			entity = obj.getDataEntityType().getName();
		}

		DynamicObject baseData = obj.getDynamicObject(this.prop.getBasePropertyKey());
		String name = baseData.getDataEntityType().getName();
		Object pkValue = baseData.getPkValue();

		BasedataProp basePro = (BasedataProp) obj.getDataEntityType().getProperties().get(this.prop.getBasePropertyKey());
		String flexProperty = ((BasedataEntityType)basePro.getComplexType()).getFlexProperty();
		List<Long> flexProperties = FlexService.getBaseUseFlexProperties(name, pkValue, flexProperty);
		FlexEntityType dt = FlexEntityMetaUtils.getBasedataPropFlexEntityType(entity, property,
				this.prop.getFlexTypeId(), flexProperties);
		return dt;
	}

	/**
	 * fet is added to the caller's list before it is filled, so the caller saves the same instance
	 * this method returns. Null values are skipped. Every other key must exist as a flexfield in
	 * bos_flex_property, otherwise the call throws. Example: if f1 has valuetype "3" and value
	 * "abc", it gets a STRING entry "abc". If f2 has valuetype "1" and value "100", D.l turns it
	 * into a LONG entry 100.
	 */
	private FlexEntireData buildFlexEntireData(Map<String, Object> resultmap, List<FlexEntireData> flexEntireDatas) {
		FlexEntireData fet = new FlexEntireData();
		flexEntireDatas.add(fet);
		List<FlexEntireData.FlexData> flexDatas = new ArrayList<FlexEntireData.FlexData>();
		for (Entry<String, Object> entry : resultmap.entrySet()) {
			if (entry.getValue() != null) {
				DynamicObject flexPro = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property", "valuetype",
						new QFilter[] { new QFilter("flexfield", "=", entry.getKey()) });
				if (flexPro == null) {
					throw new IscBizException(String.format(ResManager.loadKDString("目标系统不存在字段名是%s的弹性域属性", "FlexPropSetter_13", "isc-iscb-platform-core"), entry.getKey()));
				}
				boolean valuetype = "3".equals(flexPro.getString("valuetype"));
				FlexEntireData.FlexData f = fet.new FlexData(entry.getKey(),
						valuetype ? entry.getValue() : D.l(entry.getValue()));
				// Each dimension gets a fresh id from IDService.
				f.setId(IDService.get().genLongId());
				f.setDbType(valuetype ? FlexEntireData.FlexFieldDataType.STRING : FlexEntireData.FlexFieldDataType.LONG);
				flexDatas.add(f);
			}
		}
		fet.setFlexDatas(flexDatas);
		return fet;
	}

	/**
	 * Copies scalar dimension values unchanged and resolves map values to ids. Example: {"f1": 5,
	 * "f2": {"number": "A01"}} becomes {"f1": 5, "f2": <id of the record whose number is A01>}.
	 */
	private Map<String, Object> buildResultMap(Map<String, Object> flexs) {
		Map<String, Object> resultmap = new HashMap<String, Object>();
		for (Entry<String, Object> entry : flexs.entrySet()) {
			String flexfield = entry.getKey();
			Object flexValue = entry.getValue();
			if (flexValue instanceof Map) {
				queryBaseDataIDByMap(resultmap, flexfield, (Map<String, Object>) flexValue);
			} else {
				resultmap.put(flexfield, flexValue);
			}
		}
		return resultmap;
	}

	/**
	 * When the filter map has an "id" key, that id is used directly and every other key is
	 * ignored.
	 */
	private void queryBaseDataIDByMap(Map<String, Object> resultmap, String flexfield,
			Map<String, Object> basedataFilter) {
		if (basedataFilter.containsKey("id")) {
			resultmap.put(flexfield, D.l(basedataFilter.get("id")));
		} else {
			// Each remaining key becomes an equality filter, and all of them are passed together
			// to the load.
			List<QFilter> filters = new ArrayList<QFilter>(basedataFilter.size());
			for (Entry<String, Object> objectEntry : basedataFilter.entrySet()) {
				filters.add(new QFilter(objectEntry.getKey(), "=", objectEntry.getValue()));
			}
			QFilter filter = new QFilter("flexfield", "=", flexfield);
			DynamicObject flexproperty = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property",
					"valuesource,valuetype", new QFilter[] { filter });

			if (flexproperty == null)
				throw new IscBizException(String.format(ResManager.loadKDString("根据字段flexfield的值是[%s]找不到实体bos_flex_property中存在对应的基础资料。", "FlexPropSetter_14", "isc-iscb-platform-core"),
						flexfield));
			// Only valuetype "1" and "2" add an entry; for any other valuetype the dimension is
			// left out of resultmap.
			String valuetype = flexproperty.getString("valuetype");

			if ("1".equals(valuetype)) {// 基础资料
				// The valuesource pk names the basedata entity to search.
				DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(
						D.s(flexproperty.getDynamicObject("valuesource").getPkValue()), "id",
						filters.toArray(new QFilter[0]));
				if (basedata == null) {
					throw new IscBizException(String.format(ResManager.loadKDString("实体%1$s中找不到满足条件%2$s的记录。", "FlexPropSetter_19", "isc-iscb-platform-core"), D.s(flexproperty.getDynamicObject("valuesource").getPkValue()), basedataFilter));
				}
				resultmap.put(flexfield, basedata.getLong("id"));
			} else if ("2".equals(valuetype)) {// 辅助资料
				DynamicObject assitantdata = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail",
						"id", filters.toArray(new QFilter[0]));
				if (assitantdata == null) {
					throw new IscBizException(String.format(ResManager.loadKDString("实体bos_assistantdata_detail中找不到满足条件%s的记录。", "FlexPropSetter_20", "isc-iscb-platform-core"), basedataFilter));
				}
				resultmap.put(flexfield, assitantdata.getLong("id"));
			}
		}
	}

	/**
	 * Looks up fvalue for the given id in the flex data table. The connection is closed in finally
	 * even if the query fails. An empty or missing fvalue throws before writeFlex, so an unknown
	 * id never reaches the object.
	 */
	private void setFlexById(DynamicObject object, String property, Object values) {
		String table = this.prop.getFlexDataType().getAlias();
		String db = this.prop.getFlexDataType().getDBRouteKey();
		String sql = "SELECT fvalue FROM " + table + " where fid = ?";
		Connection cn = TX.getConnection(db, true, new String[0]);
		String fvalue = null;
		try {
			List<Object> params = Collections.singletonList((Object) D.l(values));
			List<Integer> types = Collections.singletonList(Types.BIGINT);
			Object v = DbUtil.executeScalar(cn, sql, params, types);
			fvalue = D.s(v);
		} finally {
			DbUtil.close(cn, false);
		}
		if (StringUtil.isEmpty(fvalue)) {
			throw new IscBizException(String.format(ResManager.loadKDString("无法找到id为[%s]的弹性域维度", "FlexPropSetter_15", "isc-iscb-platform-core"), values));
		}
		writeFlex(object, property, D.l(values));
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		Object value = requires.get(property);
		dbRequires.put(property, value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property,
			DynamicObject obj) {

		// 分录
		if (obj.getDataEntityType() instanceof EntryType) {
			getEntryFlex(map, requires, property, obj);
		} else {
			// 父单据
			long id = obj.getLong("id");

			QFilter qFilter = new QFilter("id", "=", id);
			String entity = obj.getDataEntityType().getName();
			DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity, property + ".value",
					new QFilter[] { qFilter });
			if (bill == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("在实体%1$s中找不到id是：%2$s的记录", "FlexPropSetter_16", "isc-iscb-platform-core"), entity, id));
			}
			setFlexValues(map, requires, property, bill);
		}
	}

	@SuppressWarnings("unchecked")
	private void setFlexValues(Map<String, Object> map, Map<String, Object> requires, String property,
			DynamicObject bill) {
		// Three outcomes. If requires holds a map for the property, the JSON is expanded field by
		// field. Otherwise a non-null string is turned back into its flex-table id. Otherwise null
		// is written.
		String flexStr = D.s(bill.get(property + ".value"));
		if (flexStr != null && requires != null && requires.get(property) instanceof Map) {

			Map<String, Object> flexPro = (Map<String, Object>) Json.toObject(flexStr);

			setFlexRequiresMap(map, requires, property, flexPro);
		} else if (flexStr != null) {
			long id = getIdByValue(flexStr);
			map.put(property, id);
		} else {
			map.put(property, null);
		}
	}

	@SuppressWarnings("unchecked")
	private void getEntryFlex(Map<String, Object> map, Map<String, Object> requires, String property,
			DynamicObject obj) {
		String entity = obj.getDataEntityType().getParent().getName();
		Object id = ((DynamicObject) obj.getParent()).getPkValue();

		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(entity, property + ".value",
				new QFilter[] { qFilter });
		if (bill == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("在实体%1$s中找不到id是：%2$s的记录", "FlexPropSetter_16", "isc-iscb-platform-core"), entity, id));
		}
		DynamicObjectCollection collection = bill.getDynamicObjectCollection(obj.getDataEntityType().getName());
		for (DynamicObject entry : collection) {
			if (entry.getPkValue().equals(obj.getPkValue())) {
				setFlexValues(map, requires, property, entry);
			}
		}

	}

	/**
	 * Reverse of setFlexById: finds the fid whose fvalue equals the stored string, reading one
	 * scalar and closing the connection in finally.
	 */
	private long getIdByValue(String flexStr) {
		String table = this.prop.getFlexDataType().getAlias();
		String db = this.prop.getFlexDataType().getDBRouteKey();
		String sql = "SELECT fid  FROM " + table + " where fvalue = ?";
		Connection cn = TX.getConnection(db, true, new String[0]);
		try {
			List<Object> params = Collections.singletonList((Object) flexStr);
			List<Integer> types = Collections.singletonList(Types.VARCHAR);
			Object v = DbUtil.executeScalar(cn, sql, params, types);
			return D.l(v);
		} finally {
			DbUtil.close(cn, false);
		}
	}

	@SuppressWarnings("unchecked")
	private void setFlexRequiresMap(Map<String, Object> map, Map<String, Object> requires, String property,
			Map<String, Object> flexPro) {

		Map<String, Object> m = (Map<String, Object>) requires.get(property);
		Map<String, Object> submap = new HashMap<String, Object>();
		map.put(property, submap);
		for (Map.Entry<String, Object> entry : m.entrySet()) {
			if (entry.getValue() instanceof Map) {
				long basedata_id = D.l(flexPro.get(entry.getKey()));
				// An id of zero or less in the JSON is written as null and no lookup is made.
				if (basedata_id > 0) {
					Map<String, Object> subsubmap = new HashMap<String, Object>();
					submap.put(entry.getKey(), subsubmap);

					QFilter filter = new QFilter("flexfield", "=", entry.getKey());
					DynamicObject flexproperty = BusinessDataServiceHelper.loadSingleFromCache("bos_flex_property",
							"valuesource,valuetype", new QFilter[] { filter });
					if (flexproperty == null) {
						throw new IscBizException(String.format(ResManager.loadKDString("根据字段flexfield的值是[%s]找不到实体bos_flex_property中存在对应的基础资料。", "FlexPropSetter_14", "isc-iscb-platform-core"),
								entry.getKey()));
					}

					getBaseDataFields(entry, subsubmap, flexproperty, basedata_id);
				} else {
					submap.put(entry.getKey(), null);
				}
			} else {

				// Non-map requests copy the raw JSON value; a key missing from the JSON gives
				// null.
				submap.put(entry.getKey(), flexPro.get(entry.getKey()));
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void getBaseDataFields(Entry<String, Object> entry, Map<String, Object> subsubmap,
			DynamicObject flexproperty, long basedata_id) {
		String valuetype = flexproperty.getString("valuetype");
		QFilter q = new QFilter("id", "=", basedata_id);
		Map<String, Object> queryFields = (Map<String, Object>) entry.getValue();
		String selector = StringUtil.join(queryFields.keySet(), ",");
		if ("1".equals(valuetype)) {// 基础资料
			String entityName = D.s(flexproperty.getDynamicObject("valuesource").getPkValue());
			DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(entityName, selector,
					new QFilter[] { q });
			if (basedata == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("实体：%1$s找不到id是：%2$s的记录。", "FlexPropSetter_17", "isc-iscb-platform-core"), entityName, basedata_id));
			}
			for (Entry<String, Object> objectEntry : queryFields.entrySet()) {
				subsubmap.put(D.s(objectEntry.getKey()), basedata.get(D.s(objectEntry.getKey())));
			}

		} else if ("2".equals(valuetype)) {// 辅助资料
			DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache("bos_assistantdata_detail", selector,
					new QFilter[] { q });
			if (basedata == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("实体bos_assistantdata_detail找不到id是：%s的记录。", "FlexPropSetter_18", "isc-iscb-platform-core"), basedata_id));
			}
			for (Entry<String, Object> objectEntry : queryFields.entrySet()) {
				subsubmap.put(D.s(objectEntry.getKey()), basedata.get(D.s(objectEntry.getKey())));
			}
		}
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put("data_type", "STRUCT");
		map.put("is_nullable", !prop.isMustInput());
		map.put("label", prop.getDisplayName().toString());
		map.put("data_schema", Hash.mur32("FLEX_PROPERTY"));
	}
}
