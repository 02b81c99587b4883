/*
 * Collects the integration objects that an integration scheme reaches only through field paths in
 * its entries, so an export can include them. getIndirectRef loads the scheme's source and target
 * objects. getRefMap and collectRefs turn each object into a map from field path to the object a
 * REF field points at, descending into ENTRIES fields. addRef then matches every prefix of each
 * entry's column against that map. Matches are keyed by primary key, so each object is loaded
 * once.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

/**
 * 集成方案导出时，从映射、过滤、排序明细中找出间接引用的集成对象：
 * 明细里的字段路径（如 customer.number）经源/目标集成对象的引用字段（REF）指向其他集成对象，这些对象需要一起导出
 */
public class DataCopyPreHandler {

	private static final String META_SCHEMA = "isc_metadata_schema";

	private DataCopyPreHandler() {
	}

	/**
	 * @param to        集成方案的键（实体名,主键）
	 * @param entries   明细
	 * @param entryName 明细名：mapping_entries、filter_entries 或 sort_entries
	 * @return 间接引用的集成对象
	 */
	public static List<DynamicObject> getIndirectRef(String to, DynamicObjectCollection entries, String entryName) {
		// to has the form entityName,pk, so split[0] is the entity and split[1] is the key.
		String[] split = to.split(",");
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(split[1], split[0], "source_schema,target_schema");
		Map<String, DynamicObject> srcRefs = getRefMap(schema.getDynamicObject("source_schema"));
		// Only mapping entries name target columns, so the other entry types skip loading the
		// target schema.
		Map<String, DynamicObject> tarRefs = "mapping_entries".equals(entryName)
				? getRefMap(schema.getDynamicObject("target_schema"))
				: new HashMap<String, DynamicObject>(0);

		// Keyed by primary key, so an object hit from several columns or from both sides appears
		// only once.
		Map<Object, DynamicObject> result = new HashMap<Object, DynamicObject>();
		for (DynamicObject e : entries) {
			if ("mapping_entries".equals(entryName)) {
				addRef(result, srcRefs, D.s(e.get("mapping_src_column")));
				addRef(result, tarRefs, D.s(e.get("mapping_tar_column")));
			} else if ("filter_entries".equals(entryName)) {
				addRef(result, srcRefs, D.s(e.get("filter_column")));
			} else {
				addRef(result, srcRefs, D.s(e.get("sort_field")));
			}
		}
		List<DynamicObject> list = new ArrayList<DynamicObject>(result.size());
		for (Object id : result.keySet()) {
			// Each match is reloaded in full from isc_metadata_schema; the list follows HashMap
			// order, not entry order.
			list.add(BusinessDataServiceHelper.loadSingle(id, META_SCHEMA));
		}
		return list;
	}

	private static void addRef(Map<Object, DynamicObject> result, Map<String, DynamicObject> refs, String column) {
		if (column == null) {
			return;
		}
		// 字段路径的各级前缀都可能是引用字段
		String path = column;
		// Example: a.b.c tries a.b.c, then a.b, then a, and adds every object it finds.
		while (true) {
			DynamicObject ref = refs.get(path);
			if (ref != null) {
				result.put(ref.getPkValue(), ref);
			}
			int dot = path.lastIndexOf('.');
			if (dot < 0) {
				return;
			}
			path = path.substring(0, dot);
		}
	}

	/**
	 * 字段路径 -> 引用字段指向的集成对象；分录（ENTRIES）字段向下展开
	 */
	private static Map<String, DynamicObject> getRefMap(DynamicObject metaSchema) {
		Map<String, DynamicObject> map = new HashMap<String, DynamicObject>();
		if (metaSchema != null) {
			DynamicObject schema = BusinessDataServiceHelper.loadSingle(metaSchema.getPkValue(), META_SCHEMA);
			// The full load gives collectRefs the object's prop_entryentity and group_id.
			collectRefs(null, schema, map, new ArrayList<Object>());
		}
		return map;
	}

	private static void collectRefs(String parent, DynamicObject schema, Map<String, DynamicObject> map, List<Object> visited) {
		// visited stops cycles and repeats: an object already expanded, directly or through
		// ENTRIES, is not walked again, so its fields are not mapped under a second path.
		if (schema == null || visited.contains(schema.getPkValue())) {
			return;
		}
		visited.add(schema.getPkValue());
		long groupId = D.l(schema.get("group_id"));
		for (DynamicObject prop : schema.getDynamicObjectCollection("prop_entryentity")) {
			String dataType = D.s(prop.get("data_type"));
			String dataSchema = D.s(prop.get("data_schema"));
			// Only REF and ENTRIES properties that have a data_schema are followed; since && binds
			// tighter, this skips a null data_schema or any other type.
			if (dataSchema == null || !"REF".equals(dataType) && !"ENTRIES".equals(dataType)) {
				continue;
			}
			// The referenced object is looked up in the same group as the current object;
			// references that do not resolve are dropped.
			DynamicObject ref = findSchema(groupId, dataSchema);
			if (ref == null) {
				continue;
			}
			String name = D.s(prop.get("prop_name"));
			// Example: an ENTRIES field lines that contains a REF field customer gives the key
			// lines.customer.
			String key = parent == null ? name : parent + "." + name;
			if ("REF".equals(dataType)) {
				map.put(key, ref);
			} else {
				// ENTRIES properties add no map entry of their own; they recurse with their path
				// as the prefix.
				collectRefs(key, BusinessDataServiceHelper.loadSingle(ref.getPkValue(), META_SCHEMA), map, visited);
			}
		}
	}

	/**
	 * 按数据源和编码查找集成对象，有多个时取主键与按类型、数据源和全名计算出的哈希ID一致的对象
	 */
	private static DynamicObject findSchema(long groupId, String number) {
		QFilter filter = new QFilter("group", "=", groupId).and("number", "=", number);
		DynamicObject[] list = BusinessDataServiceHelper.load(META_SCHEMA, "id,type,full_name", new QFilter[] { filter });
		// A single match by group and number is taken directly; zero matches falls through to
		// null.
		if (list.length == 1) {
			return list[0];
		}
		for (DynamicObject o : list) {
			// With several matches, the object whose key equals the getHashId result for its type,
			// group and full_name wins; if none matches, the result is null.
			long legalId = MetaSchemaUtil.getHashId(MetaType.valueOf(o.getString("type")), groupId, o.getString("full_name"));
			if (legalId == D.l(o.getPkValue())) {
				return o;
			}
		}
		return null;
	}
}
