/*
 * Holds fixed, class-wide filtering rules used while exporting data. The rules cover which
 * referenced types to skip, which to swap for another type, which entry fields carry an indirect
 * reference, which fields to drop, which to keep exclusively, and which fields identify
 * duplicates. The static initializer fills every collection once, and after that they are read
 * through the static query and getter methods. Field checks combine a global "*" rule with
 * per-entity rules, while reference checks look only at the referenced object's type name.
 */
package kd.isc.iscb.platform.core.dts;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.misc.Triple;

public class EntityAndFieldsFilter {

    /*
     * 间接存在的引用: Set<主单据实体, 明细实体, 引用字段>
     */
    private static HashSet<Triple<String, String, String>> indirectRefSet;

    /**
     * 忽略的引用：Set<被引用的单据实体>
     */
    private static HashSet<String> ignoredRefSet;

    /**
     * 忽略指定字段的普通字段：Map<实体名，需要过滤的属性名集合>
     */
    private static Map<String, Set<String>> ignoredMap;
    // 过滤重复导入的实体: Map<Entity, Fields>
    private static Map<String, Set<String>> ignoredRepeatEntityMap;
    // 仅保留指定字段: Map<Entity, Fields>
    private static Map<String, Set<String>> retainMap;

    /**
     * 替换引用：Map<被替换的单据实体, 使用的单据实体>
     */
    private static Map<String, String> replaceRefMap;

    static {
        // The collections are created before the add methods run, because each add method writes
        // into one of them.
        indirectRefSet = new HashSet<>();
        ignoredRefSet = new HashSet<>();
        replaceRefMap = new HashMap<>();
        ignoredRepeatEntityMap = new HashMap<>();
        retainMap = new HashMap<>();
        ignoredMap = new HashMap<>();
        addIndirectRef();
        addIgnoredRef();
        addReplaceRef();
        addIgnoredRepeatEntity();
        addRetainFields();
        addIgnoredFields();
    }

    /**
     * Each triple is (parent entity, entry entity, field), and isIndirectRef compares against it
     * using only the entity part of an "entity,pk" key.
     */
    private static void addIndirectRef() {
        indirectRefSet.add(new Triple<>("isc_metadata_schema", "prop_entryentity", "data_schema"));
    }

    /**
     * Any reference whose type name is in this set is rejected by isIgnoredRef, so objects of
     * these types are never pulled in as dependencies.
     */
    private static void addIgnoredRef() {
        ignoredRefSet.add("isc_database_link");
        ignoredRefSet.add("isc_mq");
        ignoredRefSet.add("bos_entityobject");
        ignoredRefSet.add("bos_devportal_bizcloud");
        ignoredRefSet.add("bos_devportal_bizapp");
        ignoredRefSet.add("sch_job");
        ignoredRefSet.add("sch_schedule");
    }

    /**
     * Maps a referenced type to the type under which the same primary key is reloaded in its
     * place.
     */
    private static void addReplaceRef() {
        replaceRefMap.put("isc_system_query", "isc_system");
    }

    /**
     * Maps an entity to the fields that identify a duplicate; this class only exposes the map
     * through its getter and does not read it itself.
     */
    private static void addIgnoredRepeatEntity() {
        // isc_sysconn 根据名字去重
        Set<String> connFields = new HashSet<>();
        connFields.add("name");
        ignoredRepeatEntityMap.put("isc_sysconn", connFields);
        // isc_system 根据编码、名字去重
        Set<String> serviceFields = new HashSet<>();
        serviceFields.add("number");
        serviceFields.add("name");
        ignoredRepeatEntityMap.put("isc_system", serviceFields);
    }

    /**
     * Entities listed here keep only the named fields, and isIgnoredField treats every other field
     * of such an entity as ignored.
     */
    private static void addRetainFields() {
        // 保留卡片特定字段
        Set<String> fields = new HashSet<>();
        fields.add("name");
        fields.add("group");
        fields.add("protocol");
        fields.add("connectableothersystem");
        fields.add("enable");
        fields.add("version");
        retainMap.put("isc_sysconn", fields);
        Set<String> mqServer = new HashSet<>();
        mqServer.add("id");
        mqServer.add("masterid");
        mqServer.add("number");
        mqServer.add("name");
        mqServer.add("type");
        mqServer.add("server_port");
        mqServer.add("status");
        mqServer.add("enable");
        retainMap.put("isc_mq_server", mqServer);
    }

    /**
     * The "*" entry applies to every entity and must stay present, because isIgnoredField reads it
     * without a null check.
     */
    private static void addIgnoredFields() {
        // 过滤通用字段
        Set<String> fields = new HashSet<>();
        fields.add("multilanguagetext");
        fields.add("creater");
        fields.add("creater_id");
        fields.add("creator");
        fields.add("creator_id");
        fields.add("modifier");
        fields.add("modifier_id");
        fields.add("last_modifier");
        fields.add("last_modifier_id");
        fields.add("extendor");
        fields.add("extendor_id");
        fields.add("connection");
        fields.add("connection_id");
        fields.add("dblink");
        fields.add("dblink_id");
        fields.add("password");
        ignoredMap.put("*", fields);

        // 集成服务库字段：error_stack，error_stack_tag
        Set<String> meta = new HashSet<>();
        meta.add("error_stack");
        meta.add("error_stack_tag");
        ignoredMap.put("isc_metadata_schema", meta);

        // 凭证服务配置：user和newpwd
        Set<String> cn_config = new HashSet<>(2);
        cn_config.add("user");
        cn_config.add("newpwd");
        ignoredMap.put("isc_cn_config", cn_config);

        // 资源的扩展信息不同步
        fields = new HashSet<>();
        fields.add("is_extended");
        fields.add("extensions");
        fields.add("extensions_tag");
        fields.add("extendor");
        fields.add("extendor_id");
        fields.add("extended_time");
        ignoredMap.put("iscx_resource", fields);

        // 数据流触发器的 MQ Topic 不同步
        fields = new HashSet<>(2);
        fields.add("mq_topic");
        fields.add("mq_topic_id");
        ignoredMap.put("iscx_data_flow_trigger", fields);
    }

    /**
     * 是否忽略字段
     */
    public static boolean isIgnoredField(String entityName, String field) {
        // Checks run in a fixed order: global list, then entity list, then retain set. A global
        // field is ignored even for a retain entity. For isc_sysconn, "name" is kept, "password"
        // is ignored by the global list, and any field outside the retain set is ignored.
        if (ignoredMap.get("*").contains(field)) {
            return true;
        }
        Set<String> ignoredFields = ignoredMap.get(entityName);
        if (ignoredFields != null && ignoredFields.contains(field)) {
            return true;
        }
        Set<String> set = retainMap.get(entityName);
        if (set != null) {// 排除集合中没有的字段
            return !set.contains(field);
        }
        return false;
    }

    /**
     * 是否仅保留指定字段
     */
    public static boolean isRetainEntity(String entityName) {
        return retainMap.containsKey(entityName);
    }

    /**
     * 是否忽略引用
     */
    public static boolean isIgnoredRef(DynamicObject ref) {
        // Matching uses only the referenced object's type name, so every object of a listed type
        // is ignored whatever its key.
        return ignoredRefSet.contains(ref.getDynamicObjectType().getName());
    }

    /**
     * 是否间接的引用
     */
    public static boolean isIndirectRef(String parent, String entity, String field) {
        // The parent is expected in the "entity,pk" key format, and only the text before the first
        // comma is compared. For example, "isc_metadata_schema,123" with ("prop_entryentity",
        // "data_schema") matches.
        return indirectRefSet.contains(new Triple<>(parent.split(",")[0], entity, field));
    }

    /**
     * The live map is returned, so any change a caller makes affects every later field check.
     */
    public static Map<String, Set<String>> getRetainMap() {
        return retainMap;
    }

    public static Map<String, Set<String>> getIgnoredMap() {
        return ignoredMap;
    }

    public static Map<String, String> getReplaceRefMap() {
        return replaceRefMap;
    }

    /**
     * 是否替换引用
     */
    public static boolean isReplaceRef(DynamicObject ref) {
        return replaceRefMap.containsKey(ref.getDynamicObjectType().getName());
    }

    /**
     * The two sets are handed out as shallow clones, unlike the maps, which are returned directly.
     */
    public static Set<String> getIgnoredRefSet() {
        return (Set<String>) ignoredRefSet.clone();
    }

    public static Set<Triple<String, String, String>> getIndirectRefSet() {
        return (Set<Triple<String, String, String>>) indirectRefSet.clone();
    }

    public static Map<String, Set<String>> getIgnoredRepeatEntityMap() {
        return ignoredRepeatEntityMap;
    }

    private void clearCollection() {
        ignoredRefSet.clear();
        indirectRefSet.clear();
    }
}
