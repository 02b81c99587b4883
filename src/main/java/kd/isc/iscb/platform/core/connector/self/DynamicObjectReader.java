/*
 * Reads selected fields of one or many records of an entity through the ORM. The request is split
 * into shards: one for all plain header fields, plus one per entry (child collection) field. Every
 * shard carries "id". Each read overload runs one query per shard and merges the converted maps,
 * so a record's fields from different queries end up in a single map. Requested keys that the
 * entity metadata does not know are dropped.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

public class DynamicObjectReader {

    /**
     * Runs one queryOne per shard and merges each result into one map. Shards that find no record
     * add nothing, so an unknown id gives an empty map. Keys shared by shards, such as "id", are
     * overwritten by the later shard.
     */
    public static Map<String, Object> read(String entity, Object id, Map<String, Object> requires) {
        List<Map<String, Object>> requiresSharding = splitRequires(entity, requires);

        Map<String, Object> data = new LinkedHashMap<>(requires.size());

        ORM orm = ORM.create();
        for (Map<String, Object> shard : requiresSharding) {
            mergeSharding(data, entity, id, orm, shard);
        }

        return data;
    }

    public static Collection<Map<String, Object>> read(String entity, List<Object> idList,
            Map<String, Object> requires) {
        // Results are grouped by the id string, so rows from different shards for the same record
        // merge into one map. The header shard runs first, so the order follows the header query's
        // row order, not idList order. Ids with no row are absent.
        Map<String, Map<String, Object>> idToData = new LinkedHashMap<>(idList.size());
        List<Map<String, Object>> requiresSharding = splitRequires(entity, requires);

        ORM orm = ORM.create();
        for (Map<String, Object> shard : requiresSharding) {
            String selectProperties = SQLUtil.toPlainRequires(entity, null, shard);
            DynamicObjectCollection list = orm.query(entity, selectProperties,
                    new QFilter[] { new QFilter("id", "in", idList) });
            for (DynamicObject object : list) {
                addData(idToData, shard, object);
            }
        }

        return idToData.values();
    }

    /**
     * Creates the per-id map the first time an id is seen. putAll lets a later shard overwrite
     * equal keys from an earlier one.
     */
    private static void addData(Map<String, Map<String, Object>> idToData, Map<String, Object> shard,
            DynamicObject object) {
        String id = D.s(object.get("id"));
        Map<String, Object> data = idToData.get(id);
        if (data == null) {
            data = new HashMap<>();
            idToData.put(id, data);
        }
        Map<String, Object> map = DynamicObjectUtil.object2Map(object, shard);
        data.putAll(map);
    }

    private static void mergeSharding(Map<String, Object> data, String entity, Object id, ORM orm,
            Map<String, Object> shard) {
        String selectProperties = SQLUtil.toPlainRequires(entity, null, shard);
        DynamicObject object = orm.queryOne(entity, selectProperties,
                new QFilter[] { new QFilter("id", "=", id) });
        if (object != null) {
            Map<String, Object> map = DynamicObjectUtil.object2Map(object, shard);
            data.putAll(map);
        }
    }

    /**
     * The header shard is always first and always holds "id", even when requires is empty. Each
     * EntryProp gets its own shard with "id" so its rows can be matched back to a record. For
     * example, {billno, entryentity, bogus} gives [{id, billno}, {id, entryentity}]; bogus is
     * skipped because getProperty returns null.
     */
    private static List<Map<String, Object>> splitRequires(String entity, Map<String, Object> requires) {
        List<Map<String, Object>> requiresSharding = new ArrayList<>(4);

        Map<String, Object> header = new LinkedHashMap<>(requires.size());
        header.put("id", 1);
        requiresSharding.add(header);

        MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
        for (Map.Entry<String, Object> e : requires.entrySet()) {
            String key = e.getKey();
            DynamicProperty property = meta.getProperty(key);
            if (property == null) {
                continue;
            }

            if (property instanceof EntryProp) {// entry property
                Map<String, Object> items = new LinkedHashMap<>(2);
                items.put("id", 1);
                items.put(key, e.getValue());
                requiresSharding.add(items);
            } else {
                header.put(key, e.getValue());
            }
        }

        return requiresSharding;
    }

}
