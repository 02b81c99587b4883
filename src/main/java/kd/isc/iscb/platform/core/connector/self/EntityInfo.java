/*
 * Describes entity metadata as plain maps for a connector: table and title basics, properties,
 * actions and events, plus the names of the related enum and flex structures. get resolves a
 * "main" or "main.sub" name, fills the basics, and builds properties from the entity's property
 * collection and attachment panels. Actions come from the entity's operations filtered through the
 * static actionTypes table; events are those actions minus the virtual insert and update ones.
 * getRelatedMetas lists the entity, its sub-entities and their combo and flex properties.
 * getEntityInfoList turns each of these into a description through get, EnumInfo.get or
 * FlexInfo.get.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Pair;

public class EntityInfo {
    private static final String ACTION_TYPE_UPDATE = "update";
    private static final String PROP_TYPE = "type";
    private static final String PROP_NAME = "name";
    private static final String PROP_LABEL = "label";
    private static final String PROP_INDEX = "index";
    private static final String FLEX_PROPERTIES = "FLEX_PROPERTY";

    /**
     * Every Throwable is turned into an error map by handlerError instead of being thrown. This
     * includes an unknown sub-entity name: loadEntity then returns null and setBasics fails on it.
     */
    public static Map<String, Object> get(String name) {
        try {
            EntityType entityType = loadEntity(name);
            Map<String, Object> entityMap = new HashMap<>();
            setBasics(name, entityType, entityMap);
            entityMap.put("properties", getProperties(entityType));
            List<Map<String, Object>> actionList = getOperations(entityType);
            entityMap.put("actions", actionList);

            // Events are built from the same action maps, so "actions" and "events" share map
            // instances.
            entityMap.put("events", getEventsByActions(actionList));

            return entityMap;
        } catch (Throwable e) {
            return handlerError(name, e);
        }
    }

    /**
     * Only the FLEX_PROPERTY struct produces a description; other STRUCT names are dropped. Entity
     * and enum failures come back as error maps rather than aborting the list.
     */
    public static List<Map<String, Object>> getEntityInfoList(String name) {
        List<Pair<String, MetaType>> relatedMetas = getRelatedMetas(name);
        List<Map<String, Object>> metaInfoList = new ArrayList<>(relatedMetas.size());
        for (Pair<String, MetaType> meta : relatedMetas) {
            if (meta.getB() == MetaType.ENTITY) {
                metaInfoList.add(get(meta.getA()));
            } else if (meta.getB() == MetaType.ENUM) {
                metaInfoList.add(EnumInfo.get(meta.getA()));
            } else if (meta.getB() == MetaType.STRUCT) {
                if (FLEX_PROPERTIES.equals(meta.getA())) {
                    metaInfoList.add(FlexInfo.get(meta.getA()));
                }
            }
        }
        return metaInfoList;
    }

    /**
     * With no dot, the main entity and every entity in getAllEntities are listed. The main entity
     * is recognised by identity and named "main"; the others are named "main.sub". With a dot, the
     * name is split at the first dot and only that sub-entity is listed. An unknown sub-entity
     * throws IscBizException here, unlike loadEntity, which returns null.
     */
    public static List<Pair<String, MetaType>> getRelatedMetas(String name) {
        List<Pair<String, MetaType>> entityList = new ArrayList<>();
        int i = name.indexOf('.');
        if (i < 0) {
            MainEntityType main = EntityMetadataCache.getDataEntityType(name);

            for (EntityType entityType : main.getAllEntities().values()) {
                String full_name;
                if (entityType == main) {
                    full_name = main.getName();
                } else {
                    full_name = main.getName() + "." + entityType.getName();
                }
                entityList.add(new Pair<>(full_name, MetaType.ENTITY));

                addRelateEnum(entityList, entityType, main);
                addRelateFlex(entityList, entityType);
            }
        } else {
            entityList.add(new Pair<>(name, MetaType.ENTITY));
            MainEntityType main = EntityMetadataCache.getDataEntityType(name.substring(0, i));
            String subName = name.substring(i + 1);
            EntityType entityType = main.getAllEntities().get(subName);
            if (entityType == null) {
                throw new IscBizException(
                        String.format(ResManager.loadKDString("%1$s中不存在属性%2$s, 请修改后再操作。",
                                "EntityInfo_8", "isc-iscb-platform-core", new Object[0]), main.getName(),
                                subName));
            }
            addRelateEnum(entityList, entityType, main);
            addRelateFlex(entityList, entityType);
        }

        return entityList;
    }

    /**
     * One pair is added per FlexProp, so an entity with two flex fields yields two identical
     * FLEX_PROPERTY pairs.
     */
    private static void addRelateFlex(List<Pair<String, MetaType>> entityList, EntityType entityType) {
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof FlexProp) {
                entityList.add(new Pair<>(FLEX_PROPERTIES, MetaType.STRUCT));
            }
        }
    }

    /**
     * Enum names are "main.prop" for the main entity and "main.sub.prop" for a sub-entity; for
     * example, combo "status" on entry "entry" of "bd_x" gives "bd_x.entry.status". EnumInfo.get
     * splits such names at the last dot.
     */
    public static void addRelateEnum(List<Pair<String, MetaType>> entityList, EntityType entityType,
            MainEntityType main) {
        for (IDataEntityProperty p : entityType.getProperties()) {
            if (p instanceof ComboProp) {
                String name;
                if (entityType == main) {
                    name = main.getName() + "." + p.getName();
                } else {
                    name = main.getName() + "." + entityType.getName() + "." + p.getName();
                }
                entityList.add(new Pair<>(name, MetaType.ENUM));
            }
        }
    }

    /**
     * Removes the virtual _INSERT and _UPDATE actions. Every other mapped operation, save
     * included, becomes an event.
     */
    private static List<Map<String, Object>> getEventsByActions(List<Map<String, Object>> actionList) {
        List<Map<String, Object>> events = new ArrayList<>(actionList.size());
        for (Map<String, Object> action : actionList) {
            if (!action.get("name").equals(TableAction._INSERT.name())
                    && !action.get("name").equals(TableAction._UPDATE.name())) {
                events.add(action);
            }
        }
        return events;
    }

    /**
     * Splits at the first dot, so "a.b.c" looks up sub-entity "b.c". Returns null when the
     * sub-entity does not exist.
     */
    static EntityType loadEntity(String name) {
        int i = name.indexOf('.');
        if (i < 0) {
            return EntityMetadataCache.getDataEntityType(name);
        }
        MainEntityType entity = EntityMetadataCache.getDataEntityType(name.substring(0, i));
        String subname = name.substring(i + 1);
        return entity.getAllEntities().get(subname);
    }

    /**
     * The table name is the alias, with "@" and the route key appended when D.s gives a route key,
     * then upper-cased; for example, alias "t_x" with route "r" becomes "T_X@R". Dotted names are
     * exposed as their mur32 hash, while main entity names stay as given.
     */
    private static void setBasics(String name, EntityType entityType, Map<String, Object> entityMap) {
        String tableName = entityType.getAlias();
        String dbRouteKey = D.s(entityType.getDBRouteKey());
        if (dbRouteKey != null) {
            tableName += "@" + dbRouteKey;
        }
        entityMap.put("table_name", tableName.toUpperCase());
        entityMap.put("full_name", name);
        entityMap.put("name", name.contains(".") ? Hash.mur32(name) : name);
        entityMap.put("type", "ENTITY");
        String title = getTitle(entityType);
        entityMap.put("title", title);
    }

    /**
     * Walks up to the root entity. A root gets its own display name; a sub-entity gets
     * "RootDisplay.SubDisplay", a form EnumInfo also builds on.
     */
    static String getTitle(EntityType entityType) {
        // 找到最顶层的父实体
        IDataEntityType parent = entityType;
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }

        String title;
        if (parent == entityType) {
            title = entityType.getDisplayName().toString();
        } else {
            title = parent.getDisplayName() + "." + entityType.getDisplayName();
        }
        return title;
    }

    /**
     * The Throwable itself is stored under "error_stack", not a formatted trace.
     */
    private static Map<String, Object> handlerError(String name, Throwable e) {
        Map<String, Object> entityMap = new HashMap<>();
        entityMap.put("full_name", name);
        entityMap.put("name", name);
        entityMap.put("type", "ENTITY");
        entityMap.put("error_stack", e);
        return entityMap;
    }

    /**
     * For a sub-entity, setSchema receives the qualified name "root.sub" rather than the bare
     * name. Properties are skipped when they are "_id" companions of basedata or referenced-bill
     * fields, when they are "multilanguagetext", or when they are non-entry properties without an
     * alias. The index is the 1-based ordinal. Attachment panels are appended after the real
     * properties.
     */
    private static List<Map<String, Object>> getProperties(IDataEntityType entityType) {
        DataEntityPropertyCollection entityPropertyCollection = entityType.getProperties();
        String parentEntityName = entityType.getName();
        IDataEntityType parent = entityType;
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        if (parent != entityType) {
            parentEntityName = parent.getName() + "." + parentEntityName;
        }
        List<Map<String, Object>> properties = new ArrayList<>();
        for (IDataEntityProperty prop : entityPropertyCollection) {
            String name = prop.getName();
            if (isBaseDataId(name, entityPropertyCollection)) {
                continue;
            }
            if ("multilanguagetext".equals(prop.getName())) {
                continue;
            }
            if (!(prop instanceof EntryProp) && D.s(prop.getAlias()) == null) {
                continue;
            }
            Map<String, Object> map = new HashMap<>(16);
            map.put(PROP_INDEX, prop.getOrdinal() + 1);
            map.put(PROP_NAME, prop.getName());
            map.put("is_primary_key", Boolean.FALSE);
            map.put("is_nullable", Boolean.TRUE);
            map.put("data_schema", "");
            map.put("remark", "");
            map.put(PROP_LABEL, prop.getDisplayName() == null ? "" : prop.getDisplayName().getLocaleValue());
            Setter setter = PropSetterFactory.createSetter(prop);
            setter.setSchema(map, parentEntityName, prop.getName());
            properties.add(map);
        }
        List<Map<String, Object>> panels = getAttachmentPanel(entityType);
        properties.addAll(panels);
        return properties;
    }

    /**
     * True only for a name like "customer_id" whose stem "customer" in the same collection is a
     * BasedataProp or RefBillProp.
     */
    private static boolean isBaseDataId(String name, DataEntityPropertyCollection collection) {

        if (name.endsWith("_id")) {
            String substring = name.substring(0, name.length() - 3);
            IDataEntityProperty property = collection.get(substring);
            return property instanceof BasedataProp || property instanceof RefBillProp;
        }
        return false;
    }

    /**
     * Only main entities get panels. Each key found by AttachmentUtil becomes an ENTRIES property
     * with schema "bos_attachment" and a fixed index of 100.
     */
    private static List<Map<String, Object>> getAttachmentPanel(IDataEntityType entityType) {
        if (!(entityType instanceof MainEntityType)) {
            return Collections.emptyList();
        }
        String entity = entityType.getName();
        List<String> keys = AttachmentUtil.getAttachmentPanelKeys(entity);
        if (CollectionUtils.isEmpty(keys)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> panels = new ArrayList<>(keys.size());
        for (String key : keys) {
            Map<String, Object> map = new HashMap<>();
            map.put(PROP_INDEX, 100);
            map.put(PROP_NAME, key);
            map.put("is_primary_key", Boolean.FALSE);
            map.put("is_nullable", Boolean.TRUE);
            map.put("data_schema", "bos_attachment");
            map.put("remark", "");
            map.put(PROP_LABEL,
                    ResManager.loadKDString("附件面板", "EntityInfo_4", "isc-iscb-platform-core", new Object[0]));
            map.put("data_type", "ENTRIES");
            panels.add(map);
        }
        return panels;
    }

    /**
     * Sub-entities return an empty list, so they have neither actions nor events. Operations whose
     * "type" is not in actionTypes are dropped. The index is the 1-based position in actionList,
     * counting virtual actions; operations save then audit give save 1, _INSERT 2, _UPDATE 3,
     * audit 4. The type lookup uses the operation's "type" entry, while the save check uses its
     * "key".
     */
    static List<Map<String, Object>> getOperations(EntityType entityType) {
        if (!(entityType instanceof MainEntityType)) {
            return Collections.emptyList();
        }

        String locale = D.s(RequestContext.get().getLang());

        List<Map<String, Object>> actionList = new ArrayList<>();
        List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityType.getName());
        for (Map<String, Object> op : ops) {
            String type = actionTypes.get(D.s(op.get(PROP_TYPE)));
            if (type != null) {
                Map<String, Object> tempMap = new HashMap<>();
                tempMap.put(PROP_INDEX, actionList.size() + 1);
                tempMap.put(PROP_NAME, String.valueOf(op.get("key")));
                tempMap.put(PROP_TYPE, type);

                // The operation's name entry is a map from locale to text.
                @SuppressWarnings("unchecked")
                Map<?, ?> name = (Map<?, ?>) op.get(PROP_NAME);
                tempMap.put(PROP_LABEL, getLocaleValue(name, locale));
                actionList.add(tempMap);

                // The virtual insert and update actions are added directly after save, and save's
                // label is rewrapped with a localized format around its own label.
                if (String.valueOf(op.get("key")).equals("save")) {
                    addVirtualActions(actionList);
                    tempMap.put(PROP_LABEL,
                            String.format(
                                    ResManager.loadKDString("%s(新增+修改)", "EntityInfo_9",
                                            "isc-iscb-platform-core", new Object[0]),
                                    getLocaleValue(name, locale)));
                }
            }
        }
        return actionList;
    }

    /**
     * Falls back to the "zh_CN" text when the current locale has none; returns null if neither
     * exists.
     */
    private static String getLocaleValue(Map<?, ?> name, String locale) {
        String value = D.s(name.get(locale));
        if (value != null) {
            return value;
        }
        return D.s(name.get("zh_CN"));
    }

    /**
     * The name and type of both virtual actions are the TableAction constant names. Each index is
     * taken from the list size just before that action is added.
     */
    private static void addVirtualActions(List<Map<String, Object>> actionList) {
        Map<String, Object> insertAction = new HashMap<>();
        insertAction.put(PROP_INDEX, actionList.size() + 1);
        insertAction.put(PROP_NAME, TableAction._INSERT.name());
        insertAction.put(PROP_TYPE, TableAction._INSERT.name());
        insertAction.put(PROP_LABEL,
                ResManager.loadKDString("新增", "EntityInfo_6", "isc-iscb-platform-core", new Object[0]));

        actionList.add(insertAction);

        Map<String, Object> updateAction = new HashMap<>();
        updateAction.put(PROP_INDEX, actionList.size() + 1);
        updateAction.put(PROP_NAME, TableAction._UPDATE.name());
        updateAction.put(PROP_TYPE, TableAction._UPDATE.name());
        updateAction.put(PROP_LABEL,
                ResManager.loadKDString("修改", "EntityInfo_7", "isc-iscb-platform-core", new Object[0]));

        actionList.add(updateAction);
    }

    /**
     * Maps an operation type id to the action category reported as "type": save, delete, insert or
     * update. logger must stay declared before the static block because static initializers run in
     * textual order and the block's catch uses it.
     */
    private static final Map<String, String> actionTypes = new HashMap<>();
    private static Log logger = LogFactory.getLog(EntityInfo.class);

    static {
        actionTypes.put("save", "save");
        actionTypes.put("submit", ACTION_TYPE_UPDATE);
        actionTypes.put("unsubmit", ACTION_TYPE_UPDATE);
        actionTypes.put("audit", ACTION_TYPE_UPDATE);
        actionTypes.put("unaudit", ACTION_TYPE_UPDATE);
        actionTypes.put("delete", "delete");
        actionTypes.put("enable", ACTION_TYPE_UPDATE);
        actionTypes.put("disable", ACTION_TYPE_UPDATE);
        actionTypes.put("invalid", ACTION_TYPE_UPDATE);
        actionTypes.put("valid", ACTION_TYPE_UPDATE);
        actionTypes.put("donothing", ACTION_TYPE_UPDATE);
        actionTypes.put("scmcgenlotnum", ACTION_TYPE_UPDATE);
        actionTypes.put("scmcgensnnum", ACTION_TYPE_UPDATE);
        actionTypes.put("runscript", ACTION_TYPE_UPDATE);
        actionTypes.put("assign", ACTION_TYPE_UPDATE);
        actionTypes.put("unassign", ACTION_TYPE_UPDATE);
        actionTypes.put("statusconvert", ACTION_TYPE_UPDATE);
        actionTypes.put("parametersave", ACTION_TYPE_UPDATE);
        actionTypes.put("reset", ACTION_TYPE_UPDATE);
        actionTypes.put("cooperation", ACTION_TYPE_UPDATE);
        actionTypes.put("tracevoucher", ACTION_TYPE_UPDATE);
        actionTypes.put("generatevoucher", ACTION_TYPE_UPDATE);
        actionTypes.put("deletevoucher", ACTION_TYPE_UPDATE);
        actionTypes.put("closeinit", ACTION_TYPE_UPDATE);
        actionTypes.put("anticloseinit", ACTION_TYPE_UPDATE);
        actionTypes.put("closeperiod", ACTION_TYPE_UPDATE);
        actionTypes.put("anticloseperiod", ACTION_TYPE_UPDATE);
        actionTypes.put("fi_archive", ACTION_TYPE_UPDATE);
        actionTypes.put("refi_archive", ACTION_TYPE_UPDATE);
        actionTypes.put("assigntask", ACTION_TYPE_UPDATE);
        actionTypes.put("generatefincard", ACTION_TYPE_UPDATE);
        actionTypes.put("deletefincard", ACTION_TYPE_UPDATE);
        actionTypes.put("reciprocal_writeoff", ACTION_TYPE_UPDATE);
        actionTypes.put("checkstatus", ACTION_TYPE_UPDATE);
        actionTypes.put("dataupgrade", ACTION_TYPE_UPDATE);
        actionTypes.put("datacollect", ACTION_TYPE_UPDATE);

        actionTypes.put(TableAction._INSERT.name(), "insert");
        actionTypes.put(TableAction._UPDATE.name(), ACTION_TYPE_UPDATE);

        actionTypes.put("pushandsave", ACTION_TYPE_UPDATE);

        // Every entity operation type not already mapped is added as "update"; containsKey keeps
        // the explicit entries above from being overwritten. If loading fails, only the fixed
        // entries remain and the failure is logged.
        try {
            Set<String> ops = OperationTypeCache.loadAll().getOpTypes().stream()
                    .map(OperationType::getId).collect(Collectors.toSet());
            for (String op : ops) {
                if (!actionTypes.containsKey(op) && OperationTypeCache.isEntityOperation(op)) {
                    actionTypes.put(op, ACTION_TYPE_UPDATE);
                }
            }
        } catch (Exception e) {
            logger.warn("获取通用操作列表失败", e);
        }

    }
}
