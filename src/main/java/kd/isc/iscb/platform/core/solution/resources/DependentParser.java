/*
 * Builds a dependency graph for one record and the records it refers to, and returns them as
 * (entity, pk) pairs in topological order. parse() starts from the root map, and append and
 * doParse walk each entity type's properties. Base-data fields, multi-base-data fields, entry
 * rows, data-copy column mappings and configured indirect references all lead to parseRef.
 * parseRef loads the referenced record from the ResourceMapping, walks it, and adds an edge from
 * it to the record that refers to it. Only references that the ResourceMapping reports as existing
 * are followed.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.isc.iscb.platform.core.dts.EntityAndFieldsFilter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;

public class DependentParser {

	private final ResourceMapping resourceMapping;

	private final MainEntityType entityType;

	private final Map<String, Object> data;

	/**
	 * Vertices are keyed by getKey strings and carry the matching (entity, pk) pair; edges are
	 * added as append(referenced, referrer).
	 */
	private final Graph<Pair<String, String>> g = new Graph<>();

	/**
	 * The data map is the root record's content and needs $entityname and id to form its key.
	 */
	public DependentParser(String entity, Map<String, Object> data, ResourceMapping mapping) {
		this.entityType = EntityMetadataCache.getDataEntityType(entity);
		this.data = data;
		this.resourceMapping = mapping;
	}

	/**
	 * The graph is never reset, so a second call finds the root already present, adds nothing and
	 * sorts the same graph again.
	 */
	public List<Pair<String, String>> parse() {
		append(entityType, data, null);
		return g.topSort();
	}

	/**
	 * A record's properties are walked only the first time its key enters the graph, which also
	 * stops recursion on a reference back to an ancestor.
	 */
	private void append(IDataEntityType entityType, Map<String, Object> data, String parent) {
		boolean added = appendNode(data);
		if (added) {
			doParse(entityType, data, parent);
		}
	}

	private boolean appendNode(Map<String, Object> data) {
		String key = getKey(data);
		if (g.contains(key)) {
			return false;
		} else {
			g.appendVertex(key, keyToPair(key));
			return true;
		}
	}

	/**
	 * parent is the key that references attach to when data has no id or $entityname of its own,
	 * as with entry rows; it is null at the root.
	 */
	private void doParse(IDataEntityType entityType, Map<String, Object> data, String parent) {
		for (IDataEntityProperty p : entityType.getProperties()) {
			if (p instanceof MulBasedataProp) {
				parseMulBaseData(data, (MulBasedataProp) p, parent);
			} else if (p instanceof BasedataProp) {
				parseBaseData(data, (BasedataProp) p, parent);
			} else if (p instanceof EntryProp) {
				// Data-copy records also have their mapping, filter and sort rows resolved against
				// the source and target schemas before the ordinary entry walk.
				if ("isc_data_copy".equals(entityType.getName())) {
					parseDcEntry(data, (EntryProp) p);
				}
				parseEntry(data, (EntryProp) p);
			} else if (entityType instanceof EntryType
					&& isIndirectRef((entityType.getParent()).getName(), entityType.getName(), p.getName())) {
				// A plain field of an entry row counts only when the triple (owning entity, entry,
				// field) is in the indirect-reference set.
				parseIndirectRef(data, entityType.getParent().getName(), parent);
			}
		}
	}

	private boolean isIndirectRef(String entity, String entry, String field) {
		Set<Triple<String, String, String>> indirectRefSet =
				EntityAndFieldsFilter.getIndirectRefSet();
		return indirectRefSet.contains(new Triple<>(entity, entry, field));
	}

	/**
	 * The owning entity's handler resolves the reference, and a non-empty result is followed as a
	 * record of that same owning entity.
	 */
	private void parseIndirectRef(Map<String, Object> data, String entity, String parent) {
		DependentParseHandler handler = DependentParseHandlerFactory.get(entity);
		Map<String, Object> indirectRef = handler.getIndirectRef(parent, data, this.resourceMapping);
		if (!indirectRef.isEmpty()) {
			String refId = D.s(indirectRef.get("id"));
			parseRef(entity, refId, parent);
		}
	}

	@SuppressWarnings("unchecked")
	private void parseMulBaseData(Map<String, Object> data, MulBasedataProp p, String parent) {
		String name = p.getName();
		Object value = data.get(name);
		if (value == null) {
			return;
		}
		// Values are normalised to a list, and ids that are null or unknown to the ResourceMapping
		// are skipped.
		List<?> list = CollectionUtils.toList(value);
		String entity = p.getComplexType().getName();
		for (Object v : list) {
			String refId = D.s(v);
			if (refId == null || !this.resourceMapping.exists(entity, refId)) {
				continue;
			}
			// Rows without their own id and $entityname attach the reference to the owning record
			// passed in as parent.
			if (!data.containsKey("id") || !data.containsKey("$entityname")) {
				parseRef(entity, refId, parent);
			} else {
				parseRef(entity, refId, getKey(data));
			}
		}
	}


	@SuppressWarnings("unchecked")
	private void parseBaseData(Map<String, Object> data, BasedataProp p, String parent) {
		String refEntity;
		// An item-class field names its target entity in a type property of the same row, so the
		// entity is read from the data.
		if (p instanceof ItemClassProp) {
			ItemClassProp itemClassProp = (ItemClassProp) p;
			refEntity = D.s(data.get(itemClassProp.getTypePropName()));
		} else {
			refEntity = p.getBaseEntityId();
		}
		String propIdName = p.getRefIdPropName();
		Object originalId = data.get(propIdName);
		String refId = D.s(originalId);
		if (refId == null || !this.resourceMapping.exists(refEntity, refId)) {
			return;
		}
		if (!data.containsKey("id") || !data.containsKey("$entityname")) {
			parseRef(refEntity, refId, parent);
		} else {
			parseRef(refEntity, refId, getKey(data));
		}
	}

	/**
	 * If the edge already exists, nothing is done; otherwise the referenced record is walked
	 * first, which creates its vertex, and only then is the edge added.
	 */
	private void parseRef(String refEntity, String refId, String parent) {
		Map<String, Object> refData = this.resourceMapping.load(refEntity, refId);
		String from = getKey(refData);
		if (g.contains(from, parent)) {
			return;
		}
		append(EntityMetadataCache.getDataEntityType(refEntity), refData, parent);
		g.append(from, parent);
	}

	@SuppressWarnings("unchecked")
	private void parseEntry(Map<String, Object> data, EntryProp p) {
		String name = p.getName();
		List<Map<String, Object>> list = (List<Map<String, Object>>) data.get(name);
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		// Each row is parsed with the owning record's key as parent, since rows have no key of
		// their own.
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			IDataEntityType type = p.getItemType();
			doParse(type, map, getKey(data));
		}
	}


	@SuppressWarnings("unchecked")
	private void parseDcEntry(Map<String, Object> data, EntryProp p) {
		String entryName = p.getName();
		if (!"mapping_entries".equals(entryName)
				&& !"filter_entries".equals(entryName)
				&& !"sort_entries".equals(entryName)) {
			return;
		}
		Object source_schema_id = data.get("source_schema_id");
		Object target_schema_id = data.get("target_schema_id");

		// Column values in the rows are property paths of these schemas, so each schema is first
		// flattened into a map from path to referenced schema.
		Map<String, Map<String, Object>> srcRefMap = new HashMap<>(16);
		Map<String, Object> source_schema = this.resourceMapping.load("isc_metadata_schema",
				source_schema_id);
		getRefMap(null, source_schema, srcRefMap);

		Map<String, Map<String, Object>> tarRefMap = new HashMap<>(16);
		Map<String, Object> target_schema = this.resourceMapping.load("isc_metadata_schema",
				target_schema_id);
		getRefMap(null, target_schema, tarRefMap);

		List<Map<String, Object>> entries = (List<Map<String, Object>>) data.get(entryName);
		if (CollectionUtils.isEmpty(entries)) {
			return;
		}
		for (Map<String, Object> e : entries) {
			DataEntityPropertyCollection collection = p.getItemType().getProperties();
			for (IDataEntityProperty prop : collection) {
				String name = prop.getName();
				String value = D.s(e.get(name));
				if (value == null) {
					continue;
				}
				// Mapping rows resolve source columns against the source schema and target columns
				// against the target schema. Filter and sort columns use the source schema only.
				if ("mapping_entries".equals(entryName)) {
					if ("mapping_src_column".equals(name)) {
						setRef(srcRefMap, value, getKey(data));
					} else if ("mapping_tar_column".equals(name)) {
						setRef(tarRefMap, value, getKey(data));
					}
				} else if ("filter_entries".equals(entryName)) {
					if ("filter_column".equals(name)) {
						setRef(srcRefMap, value, getKey(data));
					}
				} else if ("sort_field".equals(name)) {
					setRef(srcRefMap, value, getKey(data));
				}
			}
		}
	}

	/**
	 * Columns that are not reference paths are absent from the map and are ignored; a match
	 * becomes a dependency of the data-copy record.
	 */
	private void setRef(Map<String, Map<String, Object>> refMap, String value, String parentDc) {
		Map<String, Object> ref = refMap.get(value);
		if (ref != null) {
			String refId = D.s(ref.get("id"));
			String refEntity = D.s(ref.get("$entityname"));
			parseRef(refEntity, refId, parentDc);
		}
	}

	@SuppressWarnings("unchecked")
	private void getRefMap(String parent, Map<String, Object> metaSchema, Map<String, Map<String, Object>> map) {
		if (metaSchema == null) {
			return;
		}
		List<Map<String, Object>> prop_entryentity = (List<Map<String, Object>>) metaSchema.get("prop_entryentity");
		Map<String, Object> metaschemaObject = null;
		for (Map<String, Object> prop : prop_entryentity) {
			String data_schema = D.s(prop.get("data_schema"));
			String data_type = D.s(prop.get("data_type"));
			String prop_name = D.s(prop.get("prop_name"));
			long groupId = D.l(metaSchema.get("group_id"));
			if (!"REF".equals(data_type) && !"ENTRIES".equals(data_type)) {
				continue;
			}
			metaschemaObject = this.resourceMapping.loadMetaSchemaByNumberAndGroup(groupId, data_schema);
			if (metaschemaObject.isEmpty()) {
				continue;
			}
			String key = (parent == null) ? prop_name : (parent + "." + prop_name);
			if ("REF".equals(data_type)) {
				map.put(key, metaschemaObject);
			} else {
				getRefMap(key, metaschemaObject, map);
			}
		}
	}


	/**
	 * Forms the vertex key "entity,pk"; keyToPair splits it back at the comma.
	 */
	private String getKey(Map<String, Object> data) {
		String entity = D.s(data.get("$entityname"));
		String pk = D.s(data.get("id"));
		return entity + "," + pk;
	}

	private Pair<String, String> keyToPair(String key) {
		String[] split = key.split(",");
		String entity = split[0];
		String pk = split[1];
		return new Pair<>(entity, pk);
	}
}
