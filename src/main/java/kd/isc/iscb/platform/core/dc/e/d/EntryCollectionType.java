/*
 * Data type for entry collections. The row schema is resolved lazily from the data source id and
 * schema name, then cached. narrow uses it to convert each row field with that field's own
 * DataType. getProperties and getPrimaryKey share the cached metadata, and forSave returns values
 * unchanged.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 分录集合类型：值是一组分录行（Map），分录的结构由另一个集成对象（data_schema）描述。
 */
public class EntryCollectionType implements DataType {

	private long dataSourceId;
	private String dataSchema;
	/**
	 * Both caches are filled on first use. volatile makes the stored reference visible to other
	 * threads; under a race the lookup may run more than once, and the last result stays.
	 */
	private volatile DynamicObject meta;
	private volatile Map<String, DataType> properties;

	public EntryCollectionType(long dataSourceId, String dataSchema) {
		this.dataSourceId = dataSourceId;
		this.dataSchema = dataSchema;
	}

	private DynamicObject getMeta() {
		DynamicObject m = this.meta;
		if (m == null) {
			this.meta = m = Util.findMetaSchema(dataSourceId, dataSchema);
		}
		return m;
	}

	/**
	 * 分录行的属性定义
	 */
	public Map<String, DataType> getProperties() {
		Map<String, DataType> p = this.properties;
		if (p == null) {
			this.properties = p = Util.getProperties(getMeta());
		}
		return p;
	}

	/**
	 * 分录行的主键字段
	 */
	public String getPrimaryKey() {
		return MetaUtil.getPrimaryKey(getMeta());
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object narrow(Object outerValue) {
		// A lone Map is one row and comes back as a narrowed Map, not wrapped in a list. A
		// collection yields a new list in which non-Map elements are kept as they are.
		if (outerValue == null) {
			return null;
		}
		if (outerValue instanceof Map) {
			return narrowRow((Map<String, Object>) outerValue);
		}
		if (outerValue instanceof Collection) {
			List<Object> list = new ArrayList<Object>(((Collection<?>) outerValue).size());
			for (Object row : (Collection<?>) outerValue) {
				list.add(row instanceof Map ? narrowRow((Map<String, Object>) row) : row);
			}
			return list;
		}
		// Any other value, such as a string or an array, is rejected with the value shown in the
		// message.
		throw new IscBizException(String.format(ResManager.loadKDString("非法的分录值，值是：%s", "EntryCollectionType_1",
				"isc-iscb-platform-core", new Object[0]), outerValue));
	}

	private Map<String, Object> narrowRow(Map<String, Object> row) {
		Map<String, DataType> props = getProperties();
		Map<String, Object> result = new LinkedHashMap<String, Object>(row.size());
		for (Map.Entry<String, Object> e : row.entrySet()) {
			// Fields without a property definition keep their raw value, and the result keeps the
			// row's key order.
			DataType type = props.get(e.getKey());
			result.put(e.getKey(), type == null ? e.getValue() : type.narrow(e.getValue()));
		}
		return result;
	}

	@Override
	public Object forSave(Object innerValue) {
		return innerValue;
	}

	@Override
	public String toString() {
		return "ENTRIES(" + dataSchema + ")";
	}
}
