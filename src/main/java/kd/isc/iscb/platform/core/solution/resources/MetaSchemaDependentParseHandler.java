/*
 * Finds the integration object that a property of type ENTRIES, STRUCT or ENUM points to. It looks
 * the object up by the data_schema number within the parent's group.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/**
 * 集成对象的属性（分录、结构、枚举类型）按数据源和编码引用另一个集成对象
 */
public class MetaSchemaDependentParseHandler implements DependentParseHandler {

	@Override
	public Map<String, Object> getIndirectRef(String parent, Map<String, Object> data, ResourceMapping mapping) {
		String dataSchema = D.s(data.get("data_schema"));
		String dataType = D.s(data.get("data_type"));
		if (dataSchema == null || !("ENTRIES".equals(dataType) || "STRUCT".equals(dataType) || "ENUM".equals(dataType))) {
			return Collections.emptyMap();
		}
		// The parent key splits at the comma, e.g. "isc_metadata_schema,123" gives the entity and
		// the key used to load the parent; a parent with no data yields an empty map.
		String[] split = parent.split(",");
		Map<String, Object> parentData = mapping.load(split[0], split[1]);
		if (parentData.isEmpty()) {
			return Collections.emptyMap();
		}
		return mapping.loadMetaSchemaByNumberAndGroup(D.l(parentData.get("group_id")), dataSchema);
	}
}
