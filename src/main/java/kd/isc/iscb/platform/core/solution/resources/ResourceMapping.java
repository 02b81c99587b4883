/*
 * Indexes a package's resource rows and returns their JSON content as maps: main resources by
 * entity and primary key, referenced resources by primary key. addMainResMapping and
 * addRefResMapping fill the indexes and must run before any lookup. Referenced rows have their
 * content parsed once at registration, while main rows are parsed on each lookup. Metadata-schema
 * contents among referenced rows are also indexed by group and number for
 * loadMetaSchemaByNumberAndGroup. Lookups check main rows first and then referenced rows.
 */
package kd.isc.iscb.platform.core.solution.resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ResourceMapping {


	private final Map<String, List<DynamicObject>> mainResMapping = new ConcurrentHashMap<>();

	private final Map<String, List<DynamicObject>> refResMapping = new ConcurrentHashMap<>();

	private final List<DynamicObject> mainResources = new ArrayList<>();

	private final List<DynamicObject> refResources = new ArrayList<>();

	private final Map<String, DynamicObject> refResUsePkKey = new ConcurrentHashMap<>();

	private final Map<String, Map<String, Object>> refResContentMapUsePkKey = new ConcurrentHashMap<>();

	private final Map<String, Map<String, Object>> refMetaschemaContentMap = new ConcurrentHashMap<>();


	/**
	 * Null rows are ignored; each row goes into its entity's list and into the flat list used by
	 * id lookups.
	 */
	public void addMainResMapping(String entity, DynamicObject mainResRow) {
		if (mainResRow == null) {
			return;
		}
		List<DynamicObject> list = this.mainResMapping.computeIfAbsent(entity,
				(Function<String, List<DynamicObject>>) k -> new ArrayList<>());
		list.add(mainResRow);
		this.mainResources.add(mainResRow);
	}

	public void addRefResMapping(String entity, DynamicObject refResRow) {
		if (refResRow == null) {
			return;
		}
		List<DynamicObject> list = this.refResMapping.computeIfAbsent(entity,
				(Function<String, List<DynamicObject>>) k -> new ArrayList<>());
		list.add(refResRow);
		this.refResources.add(refResRow);

		// Referenced rows are keyed by ref_res_pk alone, so a later row with the same pk replaces
		// the earlier one in both pk maps.
		this.refResUsePkKey.put(refResRow.getString("ref_res_pk"), refResRow);
		String json = D.s(refResRow.get("ref_res_content_tag"));
		Map<String, Object> content = (Map<String, Object>) Json.toObject(json);
		this.refResContentMapUsePkKey.put(refResRow.getString("ref_res_pk"), content);

		// Metadata-schema contents are also keyed "group_id,number"; for example, group 12 and
		// number order give "12,order".
		if ("isc_metadata_schema".equals(content.get("$entityname"))) {
			String key = D.s(content.get("group_id")) + "," + refResRow.getString("ref_res_number");
			this.refMetaschemaContentMap.put(key, content);
		}
	}


	/**
	 * Matches the row's own primary key rather than the resource pk, checks main rows before
	 * referenced rows, and returns an empty map when nothing matches.
	 */
	public Map<String, Object> load(long entryid) {
		for (DynamicObject o : this.mainResources) {
			if (o.getPkValue().equals(entryid)) {
				String json = D.s(o.get("main_res_content_tag"));
				return (Map<String, Object>) Json.toObject(json);
			}
		}
		for (DynamicObject o : this.refResources) {
			if (o.getPkValue().equals(entryid)) {
				String json = D.s(o.get("ref_res_content_tag"));
				return (Map<String, Object>) Json.toObject(json);
			}
		}
		return Collections.emptyMap();
	}


	/**
	 * Main rows must match both entity and main_res_pk, while referenced rows match on pk alone,
	 * whatever the entity.
	 */
	public boolean exists(String entity, Object pk) {

		List<DynamicObject> mainList = this.mainResMapping.get(entity);
		if (mainList != null) {
			for (DynamicObject o : mainList) {
				if (o.getString("main_res_pk").equals(D.s(pk))) {
					return true;
				}
			}
		}

		return this.refResUsePkKey.containsKey(D.s(pk));
	}


	@SuppressWarnings("unchecked")
	public Map<String, Object> load(String entity, Object pk) {
		List<DynamicObject> mainList = this.mainResMapping.get(entity);
		if (mainList != null) {
			for (DynamicObject o : mainList) {
				if (o.getString("main_res_pk").equals(D.s(pk))) {
					String json = D.s(o.get("main_res_content_tag"));
					return (Map<String, Object>) Json.toObject(json);
				}
			}
		}

		// Referenced content comes from the map parsed at registration; an unknown pk yields an
		// empty map, not null.
		Map<String, Object> refContent = this.refResContentMapUsePkKey.get(D.s(pk));
		if (refContent == null) {
			return Collections.emptyMap();
		}
		return refContent;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> loadMetaSchemaByNumberAndGroup(long dataSourceId, String number) {
		// Main schema rows must match both number and group; the referenced index is keyed by
		// group and number, and its group_id is checked again.
		List<DynamicObject> mainList = this.mainResMapping.get("isc_metadata_schema");
		if (mainList != null) {
			for (DynamicObject o : mainList) {
				Map<String, Object> data = findContentObj(dataSourceId, number, o, 1);
				if (!data.isEmpty()) {
					return data;
				}
			}
		}
		Map<String, Object> refContent = this.refMetaschemaContentMap.get(dataSourceId + ","+ number);
		if ((refContent != null) && (D.s(refContent.get("group_id")).equals(D.s(dataSourceId)))) {
			return refContent;
		}
		return Collections.emptyMap();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> findContentObj(long dataSourceId, String number, DynamicObject o, int mode) {
		// Mode 1 reads the main-resource columns and any other mode the referenced ones; a number
		// match with a different group_id yields an empty map.
		String entryNumber = (mode == 1) ? "main_res_number" : "ref_res_number";
		String contentKey = (mode == 1) ? "main_res_content_tag" : "ref_res_content_tag";
		if (o.getString(entryNumber).equals(number)) {
			String json = D.s(o.get(contentKey));
			Map<String, Object> data = (Map<String, Object>) Json.toObject(json);
			if (D.s(data.get("group_id")).equals(D.s(dataSourceId))) {
				return data;
			}
		}
		return Collections.emptyMap();
	}

	/**
	 * Keeps the order of keys, so a topologically sorted list gives rows in the same order; one
	 * key may add both a main and a referenced row, or none.
	 */
	public List<DynamicObject> findEntryByKey(List<Pair<String, String>> keys) {
		List<DynamicObject> result = new ArrayList<>();
		for (Pair<String, String> pair : keys) {
			String entity = pair.getA();
			String pk = pair.getB();
			for (DynamicObject o : this.mainResMapping.getOrDefault(entity, Collections.emptyList())) {
				if (o.getString("main_res_pk").equals(pk)) {
					result.add(o);
				}
			}
			DynamicObject refEntry = this.refResUsePkKey.get(pk);
			if (refEntry != null) {
				result.add(refEntry);
			}
		}
		return result;
	}


	/**
	 * Like load(long), but returns the row itself, comparing ids as longs, or null if none
	 * matches.
	 */
	public DynamicObject get(long entryid) {
		for (DynamicObject o : this.mainResources) {
			if (D.l(o.getPkValue()) == entryid) {
				return o;
			}
		}
		for (DynamicObject o : this.refResources) {
			if (D.l(o.getPkValue()) == entryid) {
				return o;
			}
		}
		return null;
	}

}
