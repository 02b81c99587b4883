/*
 * Writes business objects as newline-delimited JSON, one object per line, optionally together with
 * everything they reference. Dependencies are gathered into a graph keyed by "entity,pk". append
 * adds a node, then walks its fields, entries and handler-supplied indirect references, loading
 * each referenced object and adding an edge from it to the referencing one. A topological sort
 * orders the result, and nodes it cannot place abort the export as a cycle. Each object is
 * flattened, trimmed by EntityAndFieldsFilter's retain and ignore rules, and tagged with its id,
 * entity name and whether it was only pulled in as a reference.
 */
package kd.isc.iscb.platform.core.dts;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.EventSrcUtil;
import kd.isc.iscb.platform.core.dts.handler.DataCopyPreHandler;
import kd.isc.iscb.platform.core.dts.handler.PreHandler;
import kd.isc.iscb.platform.core.dts.handler.PreHandlerFactory;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandlerFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.g.Graph;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class ExportDynamicObject {

    /**
     * @param out
     *            存放导出的单据
     * @param objects
     *            需要导出的单据
     */
    public static void export(OutputStream out, DynamicObject... objects) throws IOException {
        // Defaults to exporting all dependencies as well.
        export(out, objects, true);
    }

    /**
     *
     * @param out
     *            存放导出的单据
     * @param objects
     *            需要导出的单据
     * @param exportDependencies
     *            是否导出依赖单据，true - 导出objects的所有依赖数据；false - 仅导出objects
     * @throws IOException
     */
    public static void export(OutputStream out, DynamicObject[] objects, boolean exportDependencies) throws IOException {
        List<DynamicObject> list;
        if (exportDependencies) {
            // With dependencies, the list comes back in the graph's topological order, and the
            // call throws if the references form a cycle.
            list = loadObjectsAndDependencies(objects);
        } else {
            list = Arrays.asList(objects);
        }
        for (DynamicObject o : list) {
            Map<String, Object> map = object2map(o);
            map.put("$id", o.getPkValue());
            map.put("$entityname", o.getDataEntityType().getName());
            // $isref is true for objects that were not among the requested ones and were pulled in
            // only as dependencies. A match needs both the primary key and the entity name.
            map.put("$isref", !exists(o, objects));
            // Each map becomes one UTF-8 JSON line ending in '\n'. The stream is neither flushed
            // nor closed here.
            String s = Json.toString(map);
            out.write(s.getBytes(StandardCharsets.UTF_8));
            out.write('\n');
        }
    }

    /**
     * 根据依赖关系进行排序
     */
    public static List<DynamicObject> loadObjectsAndDependencies(DynamicObject[] objects) {
        // append skips any object whose key is already in the graph, so duplicate inputs become a
        // single node.
        Graph<DynamicObject> g = new Graph<>();
        for (DynamicObject o : objects) {
            append(g, o);
        }
        List<DynamicObject> list = g.topSort();
        // A topological sort cannot place nodes that lie on a cycle, so a shorter result means a
        // cycle exists. The unplaced objects are reported grouped by type.
        if (list.size() != g.getNodeCount()) {
            Map<String, List<String>> bills = getCrossRefs(g, list);
            throw new IscBizException(String
                    .format(ResManager.loadKDString("单据之间存在循环引用关系，不能导出！涉及的单据有：%s", "ExportDynamicObject_1", "isc-iscb-platform-core"), bills));
        }
        return list;
    }

    /**
     * 获得存在循环引用的节点
     */
    public static Map<String, List<String>> getCrossRefs(Graph<DynamicObject> g, List<DynamicObject> list) {
        // The nodes missing from the sorted list are those the sort could not place. They are
        // grouped by the type's display name with their "number" values, giving a map such as
        // {typeName: ["n1", "n2"]}.
        Set<DynamicObject> nodes = g.getNodes();
        nodes.removeAll(list);
        Map<String, List<String>> bills = new HashMap<>();
        for (DynamicObject o : nodes) {
            String type = D.s(o.getDataEntityType().getDisplayName());
            List<String> numbers = bills.computeIfAbsent(type, k -> new ArrayList<>());
            numbers.add(D.s(o.get("number")));
        }
        return bills;
    }

    /**
     * 判断一个数据对象是不是在给定的数据列表中
     */
    public static boolean exists(DynamicObject d, DynamicObject... objects) {
        for (DynamicObject tmp : objects) {
            // Both the primary key and the entity name must match, since objects of different
            // types may share a key value.
            if (tmp.getPkValue().equals(d.getPkValue()) && tmp.getDataEntityType().getName().equals(d.getDataEntityType().getName())) {
                return true;
            }
        }
        return false;
    }

    public static Map<String, Object> object2map(DynamicObject o) {
        String entityName = o.getDataEntityType().getName();
        // prepareRequires builds a field selection for retain entities and an empty map for all
        // others. The flattened data is then copied and stripped of ignored fields.
        Map<String, Object> requires = prepareRequires(entityName);
        Map<String, Object> data = DynamicObjectUtil.object2Map(o, requires);
        Map<String, Object> result = excludeFields(entityName, data);
        return result;
    }

    private static Map<String, Object> prepareRequires(String entityName) {
        if (EntityAndFieldsFilter.isRetainEntity(entityName)) {
            Set<String> set = EntityAndFieldsFilter.getRetainMap().get(entityName);
            Map<String, Object> requires = new HashMap<>(set.size());
            for (String field : set) {
                requires.put(field, "1");
            }
            // "id" is requested on top of the retain set, which matters for isc_sysconn because
            // its set does not list "id".
            requires.put("id", "1");
            return requires;
        }
        return Collections.emptyMap();
    }

    /**
     * 排除字段
     * 
     * @param data
     *            完整单据数据
     * @return 导出的数据
     */
    private static Map<String, Object> excludeFields(String entityName, Map<String, Object> data) {
        Map<String, Set<String>> map = EntityAndFieldsFilter.getIgnoredMap();
        // Removal works on a copy, so the map built by DynamicObjectUtil is left untouched. Global
        // fields are removed first, then the entity's own fields.
        Map<String, Object> result = new HashMap<>(data);
        removeIgnoreFields(map.get("*"), result);
        removeIgnoreFields(map.get(entityName), result);
        return result;
    }

    private static void removeIgnoreFields(Set<String> fields, Map<String, Object> data) {
        if (fields != null) {
            for (String field : fields) {
                data.remove(field);
            }
        }
    }

    /**
     * 添加给定的单据和依赖项
     */
    public static void append(Graph<DynamicObject> g, DynamicObject o) {
        // The dependency walk only runs for a newly added node. This stops recursion when an
        // object is revisited, including through a cycle back to an object already in the graph.
        boolean added = appendNode(g, o);
        if (added) {
            appendIndirectRef(g, o);// 处理间接依赖
            appendReference(g, o);// 单据自身的依赖
        }
    }

    /**
     * 处理间接依赖
     * 
     * @param g
     *            存储结构
     * @param o
     *            单据
     */
    private static void appendIndirectRef(Graph<DynamicObject> g, DynamicObject o) {
        String entityName = o.getDynamicObjectType().getName();
        // The entity's export handler supplies references that do not appear as plain fields, and
        // each one becomes an edge into this object.
        List<DynamicObject> inDirectRefs = ExportHandlerFactory.getHandler(entityName).getInDirectRefs(o);
        if (!CollectionUtils.isEmpty(inDirectRefs)) {
            String to = getKey(o);
            for (DynamicObject ref : inDirectRefs) {
                appendReference(g, to, ref);
            }
        }
    }

    private static boolean appendNode(Graph<DynamicObject> g, DynamicObject o) {
        String key = getKey(o);
        // Keys take the form "entity,pk", for example "isc_system,1001". A node is added at most
        // once per key.
        if (g.contains(key)) {
            return false;
        }
        g.appendVertex(key, o);
        return true;
    }

    /**
     * 获取单据自身的依赖 <br/>
     */
    private static void appendReference(Graph<DynamicObject> g, DynamicObject o) {
        String to = getKey(o);
        DataEntityPropertyCollection collection = o.getDataEntityType().getProperties();
        String entityName = o.getDynamicObjectType().getName();
        Set<String> excludedFields = ExportHandlerFactory.getHandler(entityName).getExcludedFields();
        for (IDataEntityProperty prop : collection) {
            String name = prop.getName();
            Object value = o.get(prop);
            // Fields ignored by EntityAndFieldsFilter or excluded by the entity's handler are
            // skipped before their value is examined.
            if (EntityAndFieldsFilter.isIgnoredField(entityName, name)) {
                continue;
            }
            if (excludedFields.contains(name)) {
                continue;
            }
            if (value instanceof DynamicObject) {// 处理单据引用
                DynamicObject old = (DynamicObject) value;
                // The referenced object is reloaded by primary key and type, so the next recursion
                // step sees its full data rather than only what the reference carried.
                DynamicObject newObj = BusinessDataServiceHelper.loadSingle(old.getPkValue(), old.getDynamicObjectType().getName());
                appendReference(g, to, newObj);
            } else if (value instanceof DynamicObjectCollection) {
                // "to" is this object's own key, so its first part is the entity name. Data copy
                // objects gain extra references from their entries before the normal entry walk.
                String parentEntityName = to.split(",")[0];
                if ("isc_data_copy".equals(parentEntityName)) {
                    appendDcReferenceFromEntries(g, to, (DynamicObjectCollection) value);
                }
                // 处理分录引用
                appendReferenceFromEntries(g, to, (DynamicObjectCollection) value);
            } else {
                // 集成事件引用对应的事件源单据
                if ("isc_metadata_schema".equals(entityName) && "EVT_RSC".equals(o.getString("type"))) {
                    String fullName = o.getString("full_name");
                    DynamicObject eventSrcObject = EventSrcUtil.retrieveEventSrcObject(fullName);
                    appendReference(g, to, eventSrcObject);
                }
            }
        }
    }

    private static void appendReferenceFromEntries(Graph<DynamicObject> g, String to, DynamicObjectCollection entries) {
        DynamicObjectType entryType = entries.getDynamicObjectType();
        String entityName = entryType.getName();
        // Entry exclusions come from the parent entity's handler and are written as "entry.field",
        // for example "prop_entryentity.data_schema".
        Set<String> excludedFields = ExportHandlerFactory.getHandler(entryType.getParent().getName()).getExcludedFields();
        for (DynamicObject e : entries) {
            DataEntityPropertyCollection collection = e.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : collection) {
                String name = prop.getName();
                Object value = e.get(prop);
                if (EntityAndFieldsFilter.isIgnoredField(entityName, name)) {
                    continue;
                }
                if (excludedFields.contains(entityName + "." + prop.getName())) {
                    continue;
                }
                // 间接引用
                if (value != null && !StringUtil.isEmpty(value.toString()) && EntityAndFieldsFilter.isIndirectRef(to, entityName, name)) {
                    appendIndirectReference(g, to, e, name);
                    continue;
                }

                if (value instanceof DynamicObject) {
                    DynamicObject old = (DynamicObject) value;
                    DynamicObject newObj = BusinessDataServiceHelper.loadSingle(old.getPkValue(), old.getDynamicObjectType().getName());
                    appendReference(g, to, newObj);
                }
            }
        }
    }

    // 处理数据复制单据
    private static void appendDcReferenceFromEntries(Graph<DynamicObject> g, String to, DynamicObjectCollection entries) {
        if (entries.isEmpty()) {
            return;
        }
        // The entry type is read from the first row. Only the mapping, filter and sort entry types
        // of a data copy yield extra references.
        String entityType = entries.get(0).getDataEntityType().getName();
        if ("mapping_entries".equals(entityType) || "filter_entries".equals(entityType) || "sort_entries".equals(entityType)) {
            List<DynamicObject> refs = DataCopyPreHandler.getIndirectRef(to, entries, entityType);
            if (!refs.isEmpty()) {
                for (DynamicObject ref : refs) {
                    appendReference(g, to, ref);
                }
            }
        }
    }

    private static void appendIndirectReference(Graph<DynamicObject> g, String to, DynamicObject o, String field) {
        String[] split = to.split(",");
        String entityName = split[0];

        // If no PreHandler is registered for the parent entity, the indirect field adds nothing.
        PreHandler preHandler = PreHandlerFactory.get(entityName);
        if (preHandler != null) {
            DynamicObject ref = preHandler.getIndirectRef(to, o);
            if (ref != null) {
                appendReference(g, to, ref);
            }
        }
    }

    /**
     * 添加引用的依赖关系
     * 
     * @param to
     *            引用方单据的键
     * @param ref
     *            被引用的单据
     */
    private static void appendReference(Graph<DynamicObject> g, String to, DynamicObject ref) {
        // Ignored reference types never enter the graph, so neither they nor their own
        // dependencies are exported.
        if (EntityAndFieldsFilter.isIgnoredRef(ref)) {
            return;
        }

        // A replaced type is reloaded under the replacement entity with the same key. For example,
        // an isc_system_query reference becomes the isc_system object with that primary key.
        if (EntityAndFieldsFilter.isReplaceRef(ref)) {
            Object pk = ref.getPkValue();
            String replaceEntity = EntityAndFieldsFilter.getReplaceRefMap().get(ref.getDynamicObjectType().getName());
            ref = BusinessDataServiceHelper.loadSingle(pk, replaceEntity);
        }

        String from = getKey(ref);
        // An existing edge means this reference was already handled from this object. Otherwise
        // append adds the referenced node and its own dependencies before the edge from it to the
        // referencing object is recorded.
        if (g.contains(from, to)) {
            return;
        }
        append(g, ref);
        g.append(from, to);
    }

    /**
     * The primary key is turned into text with toString, so every object passed here must have a
     * non-null key.
     */
    private static String getKey(DynamicObject o) {
        String entity = o.getDataEntityType().getName();
        String pk = o.getPkValue().toString();
        return entity + "," + pk;
    }
}
