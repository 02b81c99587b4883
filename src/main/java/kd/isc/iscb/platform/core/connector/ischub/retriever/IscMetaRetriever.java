/*
 * Describes the records of one ResourceType as event-resource metadata. getMetaList lists each
 * record of the entity named by the type under a "type/number" key. getMetaInfo expands one record
 * into a list: first the resource itself, with events and properties from subclasses and a name
 * hashed from its full name; then the shared BASE_STRUCT_INFO structure; then any extra entries
 * from appendMetaInfo. The add* helpers build the property and event maps that subclasses return,
 * and addStructProperty points a property at the BASE_STRUCT_INFO structure.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class IscMetaRetriever implements MetaRetriever, Const {

    /**
     * Its name() serves both as the entity queried and as the prefix of every full name.
     */
    protected ResourceType type;

    protected IscMetaRetriever(ResourceType type) {
        this.type = type;
    }

    /** 获取事件元数据 */
    protected abstract List<Map<String, Object>> getEvents(DynamicObject obj);

    /** 获取属性元数据 */
    protected abstract List<Map<String, Object>> getProperties(DynamicObject obj);

    /**
     * Hook for extra entries added after the base structure; by default it adds none.
     */
    protected List<Map<String, Object>> appendMetaInfo(DynamicObject obj) {
        return Collections.emptyList();
    }

    @Override
    public Map<String, MetaType> getMetaList() {
        // Only the number field is loaded, with no filter, so every record of the entity becomes
        // an entry. Records sharing a number end up under a single key.
        DynamicObjectCollection objs = QueryServiceHelper.query(type.name(), "number", null);
        Map<String, MetaType> metas = new HashMap<String, MetaType>(objs.size());
        for (DynamicObject obj : objs) {
            metas.put(type.name() + "/" + obj.getString("number"), MetaType.EVT_RSC);
        }
        return metas;
    }

    @Override
    public List<Map<String, Object>> getMetaInfo(DynamicObject obj) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> entityMap = new HashMap<String, Object>(8);
        entityMap.put("type", MetaType.EVT_RSC.name()); // 1-类型
        // The resource gets no table name here.
        entityMap.put("table_name", null);
        entityMap.put("events", getEvents(obj));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(type.name());
        String fullname = type.name() + "/" + obj.getString("number");
        entityMap.put("full_name", fullname); // 格式为 资源类型/对象编码
        // Hash.mur32 of the full name, so a given type and number produce the same name on each
        // call.
        entityMap.put("name", Hash.mur32(fullname));
        entityMap.put("title", getTitle(entityType, obj));
        entityMap.put("properties", getProperties(obj));
        list.add(entityMap);// 2-主元数据
        // Sent with each resource so that the BASE_STRUCT_INFO schema named by addStructProperty
        // is described alongside it.
        list.add(getStructBaseInfo());// 3-BASE_STRUCT_INFO
        list.addAll(appendMetaInfo(obj));
        return list;
    }

    protected String getTitle(MainEntityType entityType, DynamicObject obj) {
        if (obj != null) {
            // Display name, a slash, then the record's name, passed to StringUtil.trim with a
            // limit of 150. For example, a display name Material and a name Steel give
            // "Material/Steel".
            String title = entityType.getDisplayName() + "/" + obj.get("name");
            return StringUtil.trim(title, 150);
        } else {
            // With no object, the localized "all" label follows the display name.
            return String.format(
                ResManager.loadKDString("%s/全部", "IscMetaRetriever_4", "isc-iscb-platform-core", new Object[] {}),
                entityType.getDisplayName());
        }

    }

    protected void addStructProperty(List<Map<String, Object>> props, int i, String propName, String propTitle) {
        // The schema name equals the full_name of the structure that getStructBaseInfo builds.
        addProperty(props, i, propName, propTitle, "STRUCT", "BASE_STRUCT_INFO");
    }

    protected void addTimeProperty(List<Map<String, Object>> props, int i, String propName, String propTitle) {
        addProperty(props, i, propName, propTitle, "datetime", null);
    }

    protected void addProperty(List<Map<String, Object>> props, int i, String propName, String propTitle, String propType,
        String propSchema) {
        addProperty(props, i, propName, propTitle, propType, propSchema, null);
    }

    /**
     * Every property is marked non-key and nullable, and i becomes its index. An empty title falls
     * back to the property name, so the label is the property name whenever propTitle is empty.
     */
    protected void addProperty(List<Map<String, Object>> props, int i, String propName, String propTitle, String propType,
        String propSchema, String remark) {
        Map<String, Object> item = new HashMap<String, Object>(8);
        item.put("name", propName);
        if (StringUtil.isEmpty(propTitle)) {
            propTitle = propName;
        }
        item.put("label", propTitle);
        item.put("data_type", propType);
        item.put("data_schema", propSchema);
        item.put("is_primary_key", Boolean.FALSE);
        item.put("is_nullable", Boolean.TRUE);
        item.put("index", i);
        item.put("remark", remark);
        props.add(item);
    }

    /**
     * Same fallback as for properties: an empty label becomes the event name.
     */
    protected void addEvent(List<Map<String, Object>> events, int i, String eventName, String eventType, String eventLabel,
        String eventDesc) {
        Map<String, Object> item = new HashMap<String, Object>(4);
        item.put("name", eventName);
        if (StringUtil.isEmpty(eventLabel)) {
            eventLabel = eventName;
        }
        item.put("label", eventLabel);
        item.put("type", eventType);
        item.put("index", i);
        item.put("remark", eventDesc);
        events.add(item);
    }

    private Map<String, Object> getStructBaseInfo() {
        Map<String, Object> struct = new LinkedHashMap<String, Object>();
        struct.put("full_name", "BASE_STRUCT_INFO");
        struct.put("name", "BASE_STRUCT_INFO");
        struct.put("type", MetaType.ENTITY.name());
        struct.put("title", ResManager.loadKDString("基本结构信息", "IscMetaRetriever_1", "isc-iscb-platform-core", new Object[] {}));
        // The structure has three fields, id (long), number (string) and name (ml_string), with
        // indexes 1 to 3.
        List<Map<String, Object>> props = new ArrayList<Map<String, Object>>(5);
        addProperty(props, 1, "id", "ID", "long", null);
        addProperty(props, 2, "number", ResManager.loadKDString("编码", "IscMetaRetriever_2", "isc-iscb-platform-core", new Object[] {}),
            "string", null);
        addProperty(props, 3, "name", ResManager.loadKDString("名称", "IscMetaRetriever_3", "isc-iscb-platform-core", new Object[] {}),
            "ml_string", null);
        struct.put("properties", props);
        return struct;
    }

    @SuppressWarnings("unused")
    private String getTableName(MainEntityType entityType) {
        String tableName = entityType.getAlias();
        String dbRouteKey = D.s(entityType.getDBRouteKey());
        if (dbRouteKey != null) {
            tableName += "@" + dbRouteKey;
        }
        return tableName.toUpperCase();
    }

}
