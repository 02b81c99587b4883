/*
 * Fetches a business form's metadata from a remote web service and turns the nested response maps
 * into a flat list of descriptor maps for the form header, its entries and its enum fields.
 * getEntityInfo splits the requested name, posts the form id with the cookie from CookieCache, and
 * passes the response to getEntityInfoList for a whole form or to getEntryList for one entry. Both
 * read Result.NeedReturnData: actions come from Operations filtered through operationTypeMap,
 * properties come from each entry's Fields typed by getDataType, and each field whose Extends is a
 * list also adds its own ENUM descriptor. Descriptors share the keys full_name, name, title,
 * table_name and type, and dotted full names are replaced in name by their Hash.mur32 value so
 * that data_schema references can point at them.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 实体或分录信息
 */

public class EntityInfo {
    private static Log log = LogFactory.getLog(EntityInfo.class);

    private static final String DATA_TYPE_DECIMAL = "decimal";
    private static final String DATA_TYPE_DATETIME = "datetime";
    private static final String DATA_TYPE_STRING = "string";
    private static final String FIELD_VALUE = "Value";
    private static final String TYPE_HEAD_ENTITY = "HeadEntity";
    private static final String TYPE_SUB_ENTRY_ENTITY = "SubEntryEntity";
    private static final String TYPE_ENTRY_ENTITY = "EntryEntity";
    private static final String PARAM_ENTITY_TYPE = "EntityType";
    private static final String FIELD_ENTRYS = "Entrys";
    private static final String OP_TYPE_UPDATE = "update";
    private static final String OP_TYPE_SAVE = "save";
    private static final String OP_TYPE_INSERT = "insert";
    /**
     * Maps a remote OperationNumber to the action type reported for it; getActionsAndEvents drops
     * any operation whose number is not a key here, and the lookup is case-sensitive.
     */
    private static final Map<String, String> operationTypeMap = new HashMap<>(19);

    static {
        // Filled once when the class loads; the shown code only reads the map after that.
        operationTypeMap.put("Delete", "delete");
        operationTypeMap.put("Draft", OP_TYPE_INSERT);
        operationTypeMap.put("Save", OP_TYPE_SAVE);
        operationTypeMap.put("Submit", OP_TYPE_SAVE);

        operationTypeMap.put("Audit", OP_TYPE_UPDATE);
        operationTypeMap.put("UnAudit", OP_TYPE_UPDATE);
        operationTypeMap.put("Forbid", OP_TYPE_UPDATE);
        operationTypeMap.put("Enable", OP_TYPE_UPDATE);
        operationTypeMap.put("CancelAssign", OP_TYPE_UPDATE);
        operationTypeMap.put("Allocate", OP_TYPE_UPDATE);
        operationTypeMap.put("ValidateUser", OP_TYPE_UPDATE);
        operationTypeMap.put("BatchSave", OP_TYPE_INSERT);
        operationTypeMap.put("SSBatchEdit", OP_TYPE_UPDATE);
        operationTypeMap.put("SSExportData", OP_TYPE_UPDATE);
        operationTypeMap.put("SSImportData", OP_TYPE_INSERT);
        operationTypeMap.put("ConfirmFinish", OP_TYPE_UPDATE);
        operationTypeMap.put("CancelFinish", OP_TYPE_UPDATE);
        operationTypeMap.put("Cancel", OP_TYPE_UPDATE);
        operationTypeMap.put("Push", OP_TYPE_UPDATE);
    }

    /**
     * Entry point: resolves the request name against the remote service and returns either the
     * whole form's descriptors or only the named entry's descriptors, each followed by its enum
     * descriptors.
     */
    public static List<Map<String, Object>> getEntityInfo(K3CloudProxyContext ctx, String fullName) {
        String entityName = null;
        String entryName = null;
        // 46 is the char code of '.', so only the first dot splits the name: "FORM.ENTRY" gives
        // entity "FORM" and entry "ENTRY", while any further dots stay inside the entry name. A
        // null fullName throws NullPointerException here.
        int i = fullName.indexOf(46);
        if (i < 0) {
            entityName = fullName;

        } else {
            entityName = fullName.substring(0, i);
            entryName = fullName.substring(i + 1);
        }

        // Only the FormId is sent; K3CloudUtil.getRequestParams wraps the singleton list into the
        // request body.
        Map<String, Object> param = new HashMap<>(1);
        param.put("FormId", entityName);
        List<Map<String, Object>> params = Collections.singletonList(param);

        String url = ctx.getRemoteURL()
                + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.QueryBusinessInfo.common.kdsvc";
        // The response is cast straight to a map, so the parsers below assume an object with a
        // Result member.
        Map<String, Object> result = (Map<String, Object>) NetUtil.asyncHttpInvoke(url,
                K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
        // entry结果
        List<Map<String, Object>> entity = null;
        // With no dot in the name the whole form is described; otherwise only entries whose Key
        // equals the text after the dot are.
        if (null == entryName) {
            entity = getEntityInfoList(result);
        } else {
            entity = getEntryList(result, entryName);
        }
        return entity;
    }

    /**
     * 解析得到单条entry 的信息
     */
    public static List<Map<String, Object>> getEntryList(Map<String, Object> result, String entryName) {
        // Reuses the parameter for the inner Result map; a response without Result throws
        // NullPointerException on the next line.
        result = (Map<String, Object>) result.get("Result");
        Map<String, Object> needReturnData = (Map<String, Object>) result.get("NeedReturnData");
        List<Map<String, Object>> entryInfoList = new ArrayList<>(12);
        // A response without NeedReturnData yields an empty list rather than an error.
        if (null == needReturnData) {
            return entryInfoList;
        }
        // 所有实体都需要的内容：动作方法 action：
        List<Map<String, Object>> ationsAndEvents = getActionsAndEvents(needReturnData);
        // Entrys must be present; a null list throws NullPointerException in the loop.
        List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get(FIELD_ENTRYS);

        // Every entry with a matching Key is added, so duplicate keys give duplicate descriptors,
        // and no match leaves the list empty.
        for (Map<String, Object> entry : entrys) {
            if (entryName.equals(entry.get("Key"))) {
                getSingleEntry(entryInfoList, needReturnData, ationsAndEvents, entry);
            }
        }

        return entryInfoList;
    }

    /**
     * Builds one entry descriptor with isSyncEntity false, so its properties end with its own
     * child entries rather than the sibling entries, then appends that entry's enum descriptors
     * after it.
     */
    private static void getSingleEntry(List<Map<String, Object>> entryInfoList, Map<String, Object> needReturnData,
                                       List<Map<String, Object>> ationsAndEvents, Map<String, Object> entry) {
        Object fullName = getFullName(needReturnData, entry);
        Object tableName = getTableName(entry);
        Object title = getTitle(needReturnData, entry);

        Map<String, Object> entryInfo = new HashMap<>(8);

        entryInfo.put("title", title);

        setBaseInfo(entryInfo, fullName, tableName);
        entryInfo.put("properties", getProperties(needReturnData, entry, false));
        entryInfo.put("actions", ationsAndEvents);

        entryInfoList.add(entryInfo);
        getEnum(entryInfoList, needReturnData, entry);
    }

    /**
     * 解析entity
     */
    public static List<Map<String, Object>> getEntityInfoList(Map<String, Object> result) {
        // Same Result and NeedReturnData unwrapping as getEntryList, with the same empty-list
        // result when NeedReturnData is missing.
        result = (Map<String, Object>) result.get("Result");
        List<Map<String, Object>> entityInfoList = new ArrayList<>(12);
        Map<String, Object> needReturnData = (Map<String, Object>) result.get("NeedReturnData");
        if (null == needReturnData) {
            return entityInfoList;
        }


        // 所有实体都需要的内容：动作方法 action
        List<Map<String, Object>> ationsAndEvents = getActionsAndEvents(needReturnData);
        List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get(FIELD_ENTRYS);
        // 判断 一个Entitiy是否存在 有无分录
        if (entrys.size() < 1) {
            entityAndEntryIsEmpty(entityInfoList, needReturnData, ationsAndEvents);
        } else {
            entityAndEntryIsNotEmpty(entityInfoList, needReturnData, ationsAndEvents, entrys);
        }
        return entityInfoList;
    }

    /**
     * Walks the entries in response order; for each one it adds an entity or entry descriptor and
     * then that entry's enum descriptors, so enums always follow their owner in the list.
     */
    private static void entityAndEntryIsNotEmpty(List<Map<String, Object>> entityInfoList, Map<String, Object> needReturnData,
                                                 List<Map<String, Object>> ationsAndEvents, List<Map<String, Object>> entrys) {
        // 判断实体的状态
        int size = entrys.size();
        List<Object> entryTypes = new ArrayList<>(size);
        for (int i = 0; i < size; i++) { // 遍历分录
            Map<String, Object> entry = entrys.get(i);
            String entityType = D.s(entry.get(PARAM_ENTITY_TYPE));
            entryTypes.add(entityType);
            // entity开头是HeadEntity
            if (i == 0 && entityType != null && entityType.equalsIgnoreCase(TYPE_HEAD_ENTITY)) {
                // 第一条是entity
                getEntity(entityInfoList, needReturnData, ationsAndEvents, entry);
            } else { // 是Entry
                getEntry(entityInfoList, needReturnData, ationsAndEvents, entry);
            }
            getEnum(entityInfoList, needReturnData, entry);
        }
        // contains compares with exact, case-sensitive equals; when no entry type is exactly
        // "HeadEntity", a header descriptor with null properties is appended after all entries.
        if (!entryTypes.contains(TYPE_HEAD_ENTITY)) {
            entityAndEntryIsEmpty(entityInfoList, needReturnData, ationsAndEvents);
        }
    }

    /**
     * Adds one ENUM descriptor for each field whose Extends holds a list of constants; EnumInfo
     * turns that list into the consts value.
     */
    private static void getEnum(List<Map<String, Object>> entityInfoList, Map<String, Object> needReturnData, Map<String, Object> entry) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) entry.get("Fields");
        for (Map<String, Object> field : fields) {
            Object extend = field.get("Extends");
            // Fields whose Extends ObjectUtils.isEmpty reports as empty have no per-form enum and
            // are skipped.
            if (ObjectUtils.isEmpty(extend)) {
                continue;
            }
            if (extend instanceof List) {
                Map<String, Object> enumInfo = new HashMap<>(6);
                List<Map<String, Object>> name = (List<Map<String, Object>>) field.get("Name");
                // The first element of Name supplies the title; an empty Name list throws
                // IndexOutOfBoundsException.
                Object title = name.get(0).get(FIELD_VALUE);
                // Form "F", entry "E" and field "X" give "F.E.X"; fieldIsEnum hashes the same
                // string for the field's data_schema, so the property and this descriptor end up
                // with the same value.
                String enumName = needReturnData.get("Id") + "." + entry.get("Key") + '.' + field.get("Key");
                enumInfo.put("full_name", enumName);
                enumInfo.put("name", Hash.mur32(enumName));
                enumInfo.put("type", "ENUM");
                enumInfo.put("title", title);
                enumInfo.put("table_name", null);
                enumInfo.put("consts", EnumInfo.getEnumConstsByEnumId((List<Map<String, Object>>) extend));
                entityInfoList.add(enumInfo);
            } else {
                // An Extends value that is present but not a list cannot be read as constants, so
                // it is only logged and no descriptor is added.
                String fromId = D.s(needReturnData.get("Id"));
                String fieldName = D.s(field.get("FieldName"));
                String elementType = D.s(field.get("ElementType"));
                log.info("元数据属性解析错误：单据:{}，属性列：{}，ElementType：{}，未知类型属性暂不解析。", fromId, fieldName, elementType);
            }
        }
    }

    /**
     * The map is added to the list before it is filled; since the list holds the same object, the
     * later puts are visible to callers.
     */
    private static void getEntry(List<Map<String, Object>> entityInfoList, Map<String, Object> needReturnData,
                                 List<Map<String, Object>> ationsAndEvents, Map<String, Object> entry) {
        Map<String, Object> entryInfo = new HashMap<>(8);
        entityInfoList.add(entryInfo);
        Object fullName = getFullName(needReturnData, entry);
        Object tableName = getTableName(entry);
        Object title = getTitle(needReturnData, entry);
        // isSyncEntity false: no master key field, and only entries whose ParentKey equals this
        // entry's Key are appended as ENTRIES properties.
        List<Map<String, Object>> properties = getProperties(needReturnData, entry, false);

        setBaseInfo(entryInfo, fullName, tableName);
        entryInfo.put("properties", properties);
        entryInfo.put("actions", ationsAndEvents);
        entryInfo.put("title", title);
    }

    /**
     * 获取entity model
     */
    private static void getEntity(List<Map<String, Object>> entityInfoList, Map<String, Object> needReturnData,
                                  List<Map<String, Object>> ationsAndEvents, Map<String, Object> entry) {
        // Describes the header entity: passing true to getProperties adds the master key field and
        // appends every top-level, non-sub entry as an ENTRIES property.
        Map<String, Object> entityInfo = new HashMap<>();
        entityInfoList.add(entityInfo);
        Object fullName = getFullName(needReturnData, entry);
        Object tableName = getTableName(entry);
        Object title = getTitle(needReturnData, entry);
        // entry的属性列表
        List<Map<String, Object>> properties = getProperties(needReturnData, entry, true);

        setBaseInfo(entityInfo, fullName, tableName);
        // entity中的属性应该包含entry的字段
        entityInfo.put("properties", properties);
        entityInfo.put("actions", ationsAndEvents);
        entityInfo.put("title", title);
    }

    /**
     * Fills the keys shared by every entity and entry descriptor and sets type to ENTITY.
     */
    private static void setBaseInfo(Map<String, Object> entityInfo, Object fullName, Object tableName) {
        entityInfo.put("full_name", fullName);
        // 不含'.'的名称直接使用，否则取哈希值
        if (fullName != null && D.s(fullName).indexOf('.') < 1) {
            entityInfo.put("name", fullName);
        } else {
            entityInfo.put("name", Hash.mur32(fullName));
        }
        entityInfo.put("table_name", tableName);
        entityInfo.put("type", "ENTITY");
    }

    /**
     * Used when no usable header entry exists: the title and full name come from the form alone,
     * and passing null to getTableName yields the localized placeholder text.
     */
    private static void entityAndEntryIsEmpty(List<Map<String, Object>> entityInfoList, Map<String, Object> needReturnData,
                                              List<Map<String, Object>> ationsAndEvents) {
        Map<String, Object> entityInfo = new HashMap<>(8);
        entityInfoList.add(entityInfo);

        Object title = getTitle(needReturnData, null);
        Object fullName = getFullName(needReturnData, null);
        Object tableName = getTableName(null);
        setBaseInfo(entityInfo, fullName, tableName);
        entityInfo.put("title", title);
        entityInfo.put("properties", null);
        entityInfo.put("actions", ationsAndEvents);
    }


    /**
     * Builds the property list in a fixed order: entry primary key, master key when isSyncEntity,
     * sequence field, then each field, then entry references; index counts up across all of them
     * without gaps.
     */
    private static List<Map<String, Object>> getProperties(Map<String, Object> needReturnData, Map<String, Object> entry,
                                                           boolean isSyncEntity) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) entry.get("Fields");
        // 获取单据的id
        Object mainEntityName = needReturnData.get("Id");
        // 单据的主键字段
        Object MasterId = needReturnData.get("MasterPKFieldName");
        // 分录的序号
        Object seqFieldKey = entry.get("SeqFieldKey");
        // 单据体对应的id
        Object entrysId = entry.get("Key");
        // 属性列表
        List<Map<String, Object>> propertiesList = new ArrayList<>(0);
        int index = 0;
        //自定义主键
        String pkFieldType = D.s(needReturnData.get("PkFieldType"));
        String type = null;
        if (pkFieldType != null) {
            if (pkFieldType.contains("System.Int64")) {
                type = "long";
            } else if (pkFieldType.contains("System.Int32")) {
                type = "integer";
            } else if (pkFieldType.contains("System.String")) {
                type = DATA_TYPE_STRING;
            }
        }

        // 实体主键
        if (null != entry.get("EntryPkFieldName")) {
            // The entry's own key is the only property marked as primary key, and it is not
            // nullable.
            propertiesList.add(getCustomField(entry.get("EntryPkFieldName"), true, false, "Id", index++, type));
        }
        // 外键
        if (null != MasterId && isSyncEntity) {
            // The master key uses the same type derived from PkFieldType and is nullable; the
            // remark is stored exactly as written.
            propertiesList.add(getCustomField(MasterId, false, true, "msterID", index++, type));
        }
        // 序号
        if (null != seqFieldKey) {
            // The sequence field is always typed integer, whatever the primary key type is.
            propertiesList.add(getCustomField(seqFieldKey, false, true, "Seq", index++, "integer"));
        }
        for (Map<String, Object> field : fields) {
            Object fieldName = getProperLabel(field);
            int fieldType = D.i(field.get("FieldType"));
            int elementType = D.i(field.get("ElementType"));
            // getDataType never returns null, so the equalsIgnoreCase call below cannot throw;
            // unknown types fall to fieldIsOther with an "unknown(...)" data type.
            String data_type = getDataType(elementType, fieldType);
            if (data_type.equalsIgnoreCase("ENUM")) {
                propertiesList.add(fieldIsEnum(mainEntityName, entrysId, field, index++));
            } else { // 不是等于枚举类型
                propertiesList.add(fieldIsOther(index++, field, fieldName, elementType, data_type));
            }
        }
        if (isSyncEntity) { // 同步entity时，将所有非子分录的entry作为字段
            fieldIsEntry(propertiesList, needReturnData);
        } else {
            // 如果存在孩子entry
            addChildrenEntry(propertiesList, needReturnData, entry);
        }

        return propertiesList;
    }

    /**
     * Builds a synthetic property that is not taken from Fields; name and label are both the raw
     * key name, and a null type defaults to long.
     */
    private static Map<String, Object> getCustomField(Object name, boolean isPK, boolean isNull, String remark, int index, String type) {
        Map<String, Object> pkField = new HashMap<>(8);
        pkField.put("name", name);
        pkField.put("label", name);
        pkField.put("data_type", type != null ? type : "long");
        pkField.put("data_schema", null);
        pkField.put("is_primary_key", isPK);
        pkField.put("is_nullable", isNull);
        pkField.put("index", index);
        pkField.put("remark", remark);
        return pkField;
    }

    /**
     * Appends one ENTRIES-style property per entry that is neither a head entity nor a
     * SubEntryEntity, continuing index from the current list size so it stays contiguous.
     */
    private static void fieldIsEntry(List<Map<String, Object>> propertiesList, Map<String, Object> needReturnData) {
        List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get(FIELD_ENTRYS);
        int index = propertiesList.size();
        for (Map<String, Object> en : entrys) {
            if (en != null && !isEntity(en) && !(TYPE_SUB_ENTRY_ENTITY.equals(D.s(en.get("EntityType"))))) {
                Object fullName = getFullName(needReturnData, en);
                Object title = getTitle(needReturnData, en);

                Map<String, Object> entryFieldMap = new HashMap<>(9);
                entryFieldMap.put("name", en.get("Key"));
                entryFieldMap.put("label", title);
                entryFieldMap.put("is_primary_key", Boolean.FALSE);
                entryFieldMap.put("is_nullable", Boolean.FALSE);
                entryFieldMap.put("index", index++);
                entryFieldMap.put("data_type", getEntityType(en));
                // data_schema is the hash of "FORM.KEY", the same value setBaseInfo stores as that
                // entry's name, which links the property to the entry's descriptor.
                entryFieldMap.put("data_schema", Hash.mur32(fullName));
                entryFieldMap.put("remark", en.get("EntryName"));
                entryFieldMap.put("title", title);
                propertiesList.add(entryFieldMap);
            }
        }
    }

    //添加子分录entry
    private static void addChildrenEntry(List<Map<String, Object>> propertiesList, Map<String, Object> needReturnData,
                                         Map<String, Object> entry) {
        // Appends as properties only the entries whose ParentKey equals this entry's Key, so an
        // entry without children gets nothing extra.
        List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get(FIELD_ENTRYS);
        int index = propertiesList.size();
        for (Map<String, Object> en : entrys) {
            // Entries without ParentKey are skipped before the comparison, so they never match.
            if (en != null && D.s(en.get("ParentKey")) != null && (D.s(en.get("ParentKey"))).equals(entry.get("Key"))) {
                Object fullName = getFullName(needReturnData, en);
                Object title = getTitle(needReturnData, en);

                Map<String, Object> entryFieldMap = new HashMap<>(9);
                entryFieldMap.put("name", en.get("Key"));
                entryFieldMap.put("label", title);
                entryFieldMap.put("is_primary_key", Boolean.FALSE);
                entryFieldMap.put("is_nullable", Boolean.FALSE);
                entryFieldMap.put("index", index++);
                entryFieldMap.put("data_type", getEntityType(en));
                entryFieldMap.put("data_schema", Hash.mur32(fullName));
                entryFieldMap.put("remark", en.get("EntryName"));
                entryFieldMap.put("title", title);
                propertiesList.add(entryFieldMap);
            }
        }
    }

    /**
     * 如果是分录类型，那么类型将会是"ENTRIES"，不管是子分录还是父分录
     */
    private static Object getEntityType(Map<String, Object> en) {
        // An entry without EntityType throws NullPointerException on equals; types other than the
        // two entry kinds are returned unchanged.
        Object entityType = en.get("EntityType");
        if (entityType.equals(TYPE_ENTRY_ENTITY) || entityType.equals(TYPE_SUB_ENTRY_ENTITY)) {
            return "ENTRIES";
        }
        return entityType;
    }


    /**
     * Builds a plain field property; the field Key is the name and the first Name value, passed in
     * as fieldName, is the label.
     */
    private static Map<String, Object> fieldIsOther(int index, Map<String, Object> field, Object fieldName,
                                                    int elementType, String data_type) {
        Map<String, Object> item = new HashMap<>(8);
        String lookUpObjectFormId = D.s(field.get("LookUpObjectFormId"));
        String groupFieldTableName = D.s(field.get("GroupFieldTableName"));
        item.put("name", field.get("Key"));

        // Multi-select references carry their control field in the type string: ControlFieldKey
        // "K" gives "MultiREF?K".
        if (data_type.equalsIgnoreCase("MultiREF")) {
            String controlFieldKey = D.s(field.get("ControlFieldKey"));
            item.put("data_type", data_type + '?' + controlFieldKey);    //多选基础资料控制字段
        } else {
            item.put("data_type", data_type);
        }

        item.put("label", fieldName);
        // Element type 33 takes its schema from GroupFieldTableName; every other type uses
        // LookUpObjectFormId.
        if (elementType == 33) {
            item.put("data_schema", groupFieldTableName);
        } else {
            item.put("data_schema", lookUpObjectFormId);
        }

        item.put("is_primary_key", Boolean.FALSE);
        item.put("is_nullable", getProperIsNull(field));
        item.put("index", index);
        item.put("remark", field.get("PropertyName"));
        return item;
    }

    /**
     * Picks the enum source in order: a per-form enum when Extends is non-null, then a shared enum
     * via EnumObjectId, otherwise the localized no-data text as data_schema.
     */
    private static Map<String, Object> fieldIsEnum(Object mainEntityName, Object entrysId, Map<String, Object> field, int index) {
        List<Map<String, String>> name = (List<Map<String, String>>) field.get("Name");
        String value = name.get(0).get(FIELD_VALUE);
        Map<String, Object> enumField = new HashMap<>(6);
        Object enumObjectId = field.get("EnumObjectId");
        // Only a null check here, while getEnum also requires a list, so a non-list Extends gets
        // this hashed schema without a matching ENUM descriptor.
        if (null != field.get("Extends")) {
            //如果Extends属性不为null，表示这个枚举值，每个单据各自一份，唯一id是单据名+分录+字段名
            Object dataSchema = Hash.mur32(mainEntityName + "." + entrysId + "." + field.get("Key"));
            setEnumField(enumField, field, dataSchema, value, index);
        } else if (null != enumObjectId) {
            // Enums shared across forms are referenced by the hash of their EnumObjectId instead
            // of a form-specific path.
            Object dataSchema = Hash.mur32(enumObjectId);
            setEnumField(enumField, field, dataSchema, value, index);
        } else {
            // 不存在枚举数据源
            setEnumField(enumField, field, ResManager.loadKDString("无数据", "EntityInfo_0", "isc-iscb-platform-core"), value, index);
        }
        return enumField;
    }

    /**
     * Fills an enum property; consts stays null because the constants live only in the separate
     * ENUM descriptors that data_schema points to.
     */
    private static void setEnumField(Map<String, Object> enumField, Map<String, Object> field,
                                     Object dataSchema, String value, int index) {
        enumField.put("data_type", "ENUM");
        enumField.put("data_schema", dataSchema);
        enumField.put("consts", null);
        enumField.put("is_nullable", getProperIsNull(field));
        enumField.put("label", value);
        enumField.put("index", index);
        enumField.put("name", field.get("Key"));
        enumField.put("remark", field.get("PropertyName"));
    }

    /**
     * 获取字段是否可以为空
     *
     * @return "is_nullable"
     */
    private static boolean getProperIsNull(Map<String, Object> field) {
        boolean is_nullable = false;
        // Only a value equal to Integer 0 counts as optional; a Long 0, a string "0" or any other
        // value means required, and a missing MustInput throws NullPointerException.
        if (field.get("MustInput").equals(0)) {
            is_nullable = true;
        }
        return is_nullable;
    }

    private static Object getProperLabel(Map<String, Object> field) {
        // The label is the first Name entry's Value; an empty or missing Name list throws.
        List<Map<String, Object>> name = (List<Map<String, Object>>) field.get("Name");
        return name.get(0).get(FIELD_VALUE);
    }

    private static Object getFullName(Map<String, Object> needReturnData, Map<String, Object> entryMap) {
        // A null entry or a head entity maps to the form Id alone; any other entry gets
        // "FORM.KEY".
        if (entryMap == null || isEntity(entryMap)) {
            return needReturnData.get("Id");
        }
        return needReturnData.get("Id") + "." + entryMap.get("Key");
    }

    private static Object getTableName(Map<String, Object> entry) {
        // Null or empty entries get the localized placeholder text in place of a table name.
        if (entry == null || entry.isEmpty()) {
            return ResManager.loadKDString("表头无数据，不可使用", "EntityInfo_1", "isc-iscb-platform-core");
        }
        return entry.get("TableName");
    }

    private static Object getTitle(Map<String, Object> needReturnData, Map<String, Object> entry) {
        // The form title is the first Name value; for entries it is prefixed to the entry title
        // with '.'.
        List<Map<String, Object>> resultName = (List<Map<String, Object>>) needReturnData.get("Name");
        Object entityName = resultName.get(0).get(FIELD_VALUE);

        if (entry != null && !isEntity(entry)) { // 是分录
            //如果是子分录，先查父分录名称
            if (TYPE_SUB_ENTRY_ENTITY.equals(D.s(entry.get("EntityType")))) {
                List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get(FIELD_ENTRYS);
                for (Map<String, Object> map : entrys) {
                    if (D.s(entry.get("ParentKey")) != null && (D.s(entry.get("ParentKey"))).equals(map.get("Key"))) {
                        List<Map<String, Object>> parentEntrysName = (List<Map<String, Object>>) map.get("Name");
                        Object name = parentEntrysName.get(0).get(FIELD_VALUE);
                        entityName = entityName + "." + name;
                        break;
                    }
                }
            }
            //标题: 父单据标题+子单据标题
            List<Map<String, Object>> entrysName = (List<Map<String, Object>>) entry.get("Name");
            Object entryName = entrysName.get(0).get(FIELD_VALUE);
            return entityName + "." + entryName;
        }
        return entityName;
    }

    /**
     * 是否代表实体
     */
    private static boolean isEntity(Map<String, Object> entryMap) {
        // True only when EntityType equals HeadEntity ignoring case; empty or missing types and
        // all other types give false.
        boolean b = false;
        String entityType = D.s(entryMap.get(PARAM_ENTITY_TYPE));
        if (StringUtil.isEmpty(entityType)) {
            b = false;
        } else if (entityType.equalsIgnoreCase(TYPE_HEAD_ENTITY)) {
            b = true;
        }
        return b;
    }

    private static List<Map<String, Object>> getActionsAndEvents(Map<String, Object> needReturnData) {
        // Operations must be present; a null list throws NullPointerException at the size check.
        List<Map<String, Object>> opreations = (List<Map<String, Object>>) needReturnData.get("Operations");
        if (opreations.size() < 1) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> actionsList = new ArrayList<>(0);

        // index counts only kept operations: Operations [Save, Other, Audit] give Save at 0 with
        // type save and Audit at 1 with type update.
        int index = 0;
        for (Map<String, Object> operetion : opreations) {
            Map<String, Object> actionsmap = new HashMap<>(0);
            String name = D.s(operetion.get("OperationNumber"));
            if (!operationTypeMap.containsKey(name)) {
                continue;
            }
            List<Map<String, Object>> operationName = (List<Map<String, Object>>) operetion.get("OperationName");
            // Only the first OperationName entry supplies the label; an empty list throws
            // IndexOutOfBoundsException.
            Map<String, Object> operationNameOne = operationName.get(0);
            String label = D.s(operationNameOne.get(FIELD_VALUE));
            actionsmap.put("index", index++);
            actionsmap.put("name", name);
            actionsmap.put("label", label);
            actionsmap.put("type", operationTypeMap.get(name));
            actionsList.add(actionsmap);
        }
        return actionsList;
    }

    /**
     * 获取字段类型
     *
     * @param elementType 字段类型
     */
    public static String getDataType(int elementType, int fieldType) {
        // elementType is checked first; fieldType is consulted only when the element type matches
        // no case.
        switch (elementType) {
            case 5:
                return DATA_TYPE_DATETIME;// 日期时间控件

            case 2:// 行号控件
            case 20: //小数控件
            case 21://金额控件
            case 22://折扣
            case 47: //成本价格
                return DATA_TYPE_DECIMAL;

            case 7:// 基础资料控件
            case 17://收款类型
            case 18://汇率类型
            case 27://销售、仓库、物料等基础资料
            case 56:
            case 19:
            case 13://部门
                return "REF"; // entity

            case 46:// 计量单位控件
                return "UNIT";
            case 36:// 多语言文本
                return "ml_string_k3c";
            case 16:
                return "MultiREF"; // 多选基础资料
            case 32:// 多选
                return "RADIOGROUP";
            case 25:// 单选
                return "RADIO";
            case 9:// 单据状态
            case 40:// 其他枚举
            case 2011: // 会计分录
                return "ENUM";
            case 8:// 复选框
                return "boolean";

            case 4:// 日期控件
                return "date";

            case 3:// 整形控件
                return "integer";

            // Returns the same text as DATA_TYPE_DATETIME, written as a literal.
            case 28: // 日期区间
            case 26:
                return "datetime";

            case 51:// 多行文本
            case 1:// 文本
            case 12:// 编码：真实类型为文本
            case 6:// 钱币组合控件
                return DATA_TYPE_STRING;

            case 14:// 文本多选
                return "variant";

            case 44://单据类型
                return "BILLTYPE";

            // Field type 61 still maps to datetime; every other pair becomes a readable marker,
            // for example element 99 with field 0 gives "unknown(99,0)".
            default:
                switch (fieldType) {
                    case 61:
                        return DATA_TYPE_DATETIME;
                    default:
                        return "unknown(" + elementType + "," + fieldType + ")";
                }
        }

    }

}
