/*
 * Turns the property rows of an integration-object metadata record into document tables:
 * "proptable" holds one row per top-level property, and "enumtable" and "entrytable" hold one
 * table per ENUM or ENTRIES schema reached from those properties. build walks the top-level rows,
 * and findNextEntry records each referenced schema's primary key by type and schema number,
 * descending into ENTRIES schemas. The collection runs first; buildItemsInfo then reloads each
 * recorded schema and renders its constant or property rows. The shared pkValues map is threaded
 * through the recursion, and its per-type number keys stop a schema from being walked twice.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class PropertyBuilder implements EntryInfoBuilder {


    @Override
    public Map<String, Object> build(DynamicObject meta) {
        Map<String, Object> info = new HashMap<>();
        // 基本属性
        List<Object> propEntry = new ArrayList<>(6);
        //复杂类型的编码
        Map<String, Map<String, Long>> pkValues = new HashMap<>();
        // Both buckets must exist before the loop, because findNextEntry and buildItemsInfo call
        // pkValues.get(type) with no null check.
        pkValues.put("ENTRIES", new HashMap<>());
        pkValues.put("ENUM", new HashMap<>());
        int index = 0;
        for (DynamicObject object : meta.getDynamicObjectCollection("prop_entryentity")) {
            Map<String, Object> item = new HashMap<>(6);
            // Incremented before use, so row numbers start at 1.
            index++;
            item.put("index", index);
            item.put("number", D.s(object.get("prop_name")));
            item.put("title", D.s(object.get("prop_label")));
            item.put("datatype", D.s(object.get("data_type")));
            String temp = D.s(object.get("data_schema"));
            item.put("modaltype", temp);
            item.put("pk", D.s(object.get("is_primary_key")));
            propEntry.add(item);
            // Attachment properties (bd_attachment or bos_attachment, in any case) still get a
            // proptable row but are never looked up as schemas.
            if (!("bd_attachment".equalsIgnoreCase(temp) ||
                    "bos_attachment".equalsIgnoreCase(temp))) {
                findNextEntry(pkValues, object, meta);
            }
        }
        // Runs only after every top-level row has been walked, so nested types found during
        // recursion are included.
        buildItemsInfo(pkValues, info);
        info.put("proptable", propEntry);
        return info;
    }

    private void findNextEntry(Map<String, Map<String, Long>> pkValues, DynamicObject obj, DynamicObject meta) {
        String type = D.s(obj.get("data_type"));
        // Only ENTRIES and ENUM count as complex types, and any other data type records nothing.
        if (!("ENTRIES".equals(type) || "ENUM".equals(type))) {
            return;
        }

        DynamicObject dynamicObject = getDynamicObject(obj, meta);
        Long pkID = D.l(dynamicObject.getPkValue());
        String number = D.s(obj.get("data_schema"));
        // Deduplicates by schema number within each type, so two ENUM fields sharing one
        // data_schema give one enum table; the same number under ENUM and ENTRIES is kept in both
        // buckets.
        if (!pkValues.get(type).containsKey(number)) {
            // The key is stored before recursing, so an entry schema that refers back to itself
            // stops at the containsKey check instead of looping.
            pkValues.get(type).put(number, pkID);
            if ("ENTRIES".equals(type)) {
                // 递归收集分录中引用的复杂类型
                DynamicObjectCollection prop_entry = dynamicObject
                        .getDynamicObjectCollection("prop_entryentity");
                // Nested rows are resolved against the same top-level meta, so nested schemas are
                // looked up in that object's group.
                for (DynamicObject object : prop_entry) {
                    String schema = D.s(object.get("data_schema"));
                    if (!("bd_attachment".equalsIgnoreCase(schema) ||
                            "bos_attachment".equalsIgnoreCase(schema))) {
                        findNextEntry(pkValues, object, meta);
                    }
                }
            }
        }
    }

    private DynamicObject getDynamicObject(DynamicObject obj, DynamicObject meta) {
        try {
            DynamicObject source = (DynamicObject) meta.get("group");
            // Matches the schema by the top-level object's group and the row's data_schema number.
            QFilter qFilter = new QFilter("group", "=", D.l(source.getPkValue()))
                    .and("number", "=", obj.get("data_schema"));
            DynamicObject dynamicObject = BusinessDataServiceHelper
                    .loadSingle("isc_metadata_schema", "", new QFilter[]{qFilter});
            // Reloads the matched record by its primary key, and buildItemsInfo also reads schemas
            // by primary key alone.
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "isc_metadata_schema");
            return dynamicObject;
        } catch (Exception e) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("编码为%1$s的集成对象中未找到%2$s(%3$s),请先同步该集成对象。",
                            "PropertyBuilder_4", "isc-iscb-platform-core"),
                    D.s(meta.get("number")),
                    D.s(obj.get("data_type")),
                    D.s(obj.get("data_schema"))) + "\n ", e);
        }
    }

    private void buildItemsInfo(Map<String, Map<String, Long>> itemPkValues, Map<String, Object> info) {
        buildItemsInfo(itemPkValues, "enumtable", "ENUM", info);
        buildItemsInfo(itemPkValues, "entrytable", "ENTRIES", info);
    }

    private void buildItemsInfo(Map<String, Map<String, Long>> itemPkValues, String itemType, String type, Map<String, Object> info) {
        // An existing list under the key is appended to; with the fresh map from build it always
        // starts empty.
        List<Map<String, Object>> complexModel = (List<Map<String, Object>>) info.get(itemType);
        if (null == complexModel) {
            complexModel = new ArrayList<>(10);
        }
        // Tables follow the HashMap iteration order of the values, not the order in which the
        // schemas were found.
        for (Long pkId : itemPkValues.get(type).values()) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId, "isc_metadata_schema");
            Map<String, Object> item = new HashMap<>(2);
            // For example, an ENUM schema numbered status gets the title ENUM(status).
            item.put("title", type + "(" + D.s(object.get("number")) + ")");
            List<Map<String, Object>> complexModelTable = getComplexModelTable(object, type);
            item.put("table", complexModelTable);
            complexModel.add(item);
        }
        info.put(itemType, complexModel);
    }

    private List<Map<String, Object>> getComplexModelTable(DynamicObject object, String type) {
        if (type.equals("ENUM")) {
            return buildEnumItemInfo(object);
        }
        if (type.equals("ENTRIES")) {
            return buildEntriesItemInfo(object);
        }
        // Unreachable from the two callers, which pass only ENUM or ENTRIES.
        return null;
    }

    private List<Map<String, Object>> buildEnumItemInfo(DynamicObject object) {
        int index = 0;
        List<Map<String, Object>> table = new ArrayList<>(8);
        for (DynamicObject it : object.getDynamicObjectCollection("consts_entryentity")) {
            Map<String, Object> item = new HashMap<>(4);
            index++;
            item.put("index", index);
            // Enum rows map const_value to name, const_label to desc and const_remark to other.
            item.put("name", it.getString("const_value"));
            item.put("desc", it.getString("const_label"));
            item.put("other", it.getString("const_remark"));
            table.add(item);
        }
        return table;
    }

    private List<Map<String, Object>> buildEntriesItemInfo(DynamicObject object) {
        int index = 0;
        List<Map<String, Object>> table = new ArrayList<>(8);
        // Rows have the same shape as proptable; nested complex types are listed as their own
        // entrytable items, not inlined here.
        for (DynamicObject it : object.getDynamicObjectCollection("prop_entryentity")) {
            Map<String, Object> item = new HashMap<>(6);
            index++;
            item.put("index", index);
            item.put("number", D.s(it.get("prop_name")));
            item.put("title", D.s(it.get("prop_label")));
            item.put("datatype", D.s(it.get("data_type")));
            item.put("modaltype", D.s(it.get("data_schema")));
            item.put("pk", D.s(it.get("is_primary_key")));
            table.add(item);
        }
        return table;
    }


}
