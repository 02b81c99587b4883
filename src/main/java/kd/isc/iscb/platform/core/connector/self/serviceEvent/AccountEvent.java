/*
 * Builds connector metadata for one external accounting-event data model, identified by its
 * number. The constructor fetches the model through a dispatched "fi"/"ai" service and parses the
 * JSON. It then sorts the model's field groups into system, head and per-entry field maps, and
 * each map keeps the order of the source list. getServiceInfo turns those maps into a list of
 * metadata maps in this order: one SERVICE entry, one data STRUCT, one STRUCT per entry, then the
 * metadata of referenced entities. The refEntity set is shared state that is filled while the
 * first three parts are built, so getRefBaseData must run after them; getServiceInfo keeps that
 * order.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.connector.self.EntityInfo;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务，提供会计外部事件接入的字段
 */
public class AccountEvent implements ServiceEvent {

    public static final String PROTOCOL = "account_event";
    private static final String META_NUMBER = "ai_eventclass";
    private String number;
    private String name;
    private Map<String, EventField> systemFieldMap;// 系统字段
    private Map<String, EventField> headFieldMap;// 单据头自定义字段
    private Map<String, String> entryNameMap; // 分录名称集合(key：分录编码)
    private Map<String, Map<String, EventField>> entryFieldMap;// 各分录字段集合
    /**
     * Holds the entity numbers referenced by BaseProp fields, plus "bos_assistantdata_detail" for
     * AssistProp fields; being a set, each entity is listed once, but its iteration order is
     * unspecified.
     */
    private Set<String> refEntity;//引用的数据key

    private static String getRemarks() {
        return ResManager.loadKDString("详情请查看菜单：财务云-会计事件库-外部数据接入-外部数据模型", "AccountEvent_0", "isc-iscb-platform-core");
    }

    /**
     * The generated script parses $result. On success it returns the id of the first element of
     * data with type SAVE, so it expects a non-empty data array; otherwise it throws the raw
     * result text.
     */
    private static String getResultScript() {
        return String.format(ResManager.loadKDString("//此脚本由连接器自动生成，严禁修改", "AccountEvent_13", "isc-iscb-platform-core"))
                + "\nvar res = String.ParseJson($result);\nif(res.success){\n  return {\"id\":res.data[0].id,\"type\":\"SAVE\"};\n}\nelse{\n"
                + String.format(ResManager.loadKDString("  throw \"返回结果和错误原因：\"+$result;", "AccountEvent_1", "isc-iscb-platform-core"))
                + "\n}";
    }

    /**
     * Construction makes a remote call and throws IscBizException when no model is returned, so an
     * instance only exists for a model that was found.
     */
    public AccountEvent(String number) {
        this.number = number;
        systemFieldMap = new LinkedHashMap<>();
        headFieldMap = new LinkedHashMap<>();
        entryNameMap = new LinkedHashMap<>();
        entryFieldMap = new LinkedHashMap<>();
        refEntity = new HashSet<>();
        initFieldMap(number);
    }

    /**
     * 初始化会计事件外部模型的各字段
     * 分为系统字段(system)、单据头字段(head)、分录字段(entry)
     *
     * @param number 会计事件外部模型编码
     */
    private void initFieldMap(String number) {
        Object resultJson = DispatchServiceHelper.invokeBizService("fi", "ai",
                "ExtDataModelService", "getDataModelByNumber",
                new Object[]{number});
        // When the parsed result is null, the model is treated as missing and construction fails
        // with a message that includes the number and the remarks text.
        Map<String, Object> resultMap = (Map<String, Object>) Json.toObject(D.s(resultJson));
        if (resultMap == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("没有查询到编码为【%1$s】的会计事件外部模型。%2$s", "AccountEvent_2", "isc-iscb-platform-core"), this.number, getRemarks()));
        }
        name = D.s(resultMap.get("name"));

        // Field groups sit three "datas" levels deep, as in {"datas":{"datas":{"datas":[group,
        // ...]}}}.
        List<Map<String, Object>> allFieldCfgs = getMapPathValue(resultMap, "datas", "datas", "datas");
        for (Map<String, Object> fieldCfg : allFieldCfgs) {
            String cfgNumber = D.s(fieldCfg.get("number"));
            // Each group is routed by its number; for example "$ENTRY|entryentity" yields the
            // entry key "entryentity". Groups that match none of the three forms are ignored.
            if ("$SYSTEM".equals(cfgNumber)) {
                /* 系统字段 */
                systemFieldMap.putAll(getChildField(fieldCfg));
            } else if (cfgNumber.startsWith("$HEAD|")) {
                /* 单据头 */
                headFieldMap.putAll(getChildField(fieldCfg));
            } else if (cfgNumber.startsWith("$ENTRY|")) {
                /* 单据分录 */
                String entryName = cfgNumber.substring("$ENTRY|".length());
                // entryFieldMap and entryNameMap are filled under the same key, which
                // getDataEntryMetaschemaProperties relies on when it looks fields up by an
                // entryNameMap key.
                Map<String, EventField> fieldMap = getChildField(fieldCfg);
                entryFieldMap.put(entryName, fieldMap);
                entryNameMap.put(entryName, D.s(fieldCfg.get("name")));
            }
        }
    }

    /**
     * 获取子节点下的字段
     *
     * @param map 父节点
     */
    private Map<String, EventField> getChildField(Map<String, Object> map) {
        // Uses the same three-level "datas" path inside a group; a missing level returns an empty
        // map, so that group adds no fields.
        List<Map<String, Object>> fieldListMap = getMapPathValue(map, "datas", "datas", "datas");
        if (fieldListMap == null) {
            return Collections.emptyMap();
        }
        //字段顺序保持和列表一致
        Map<String, EventField> fieldMap = new LinkedHashMap<>(fieldListMap.size());
        for (Map<String, Object> m : fieldListMap) {
            // Each field map is serialized back to JSON and bound to EventField by fastjson
            // through its setters. Fields are keyed by number, so a repeated number replaces the
            // earlier field but keeps the earlier position in the LinkedHashMap.
            EventField field = JSON.parseObject(Json.toString(m, true), new TypeReference<EventField>() {
            }, Feature.OrderedField);
            fieldMap.put(field.getNumber(), field);
        }
        return fieldMap;
    }

    /**
     * Walks nested maps key by key and returns null as soon as a level is missing. It throws
     * IllegalArgumentException when a non-null intermediate value is not a Map. The cast to T is
     * unchecked, so a wrong type only fails where the caller uses the result.
     */
    private <T> T getMapPathValue(Map<String, Object> details, String... path) {
        Object current = details;
        for (String key : path) {
            if (current == null) {
                return null;
            }
            if (!(current instanceof Map)) {
                String message = String.format(ResManager.loadKDString("解析外部数据模型返回的数据失败，Key[%1$s]需要访问的对象类型是“%2$s”。", "AccountEvent_3", "isc-iscb-platform-core"), key, current.getClass().getName());
                throw new IllegalArgumentException(message);
            }
            current = ((Map<String, Object>) current).get(key);
        }
        return (T) current;
    }

    @Override
    public List<Map<String, Object>> getServiceInfo() {
        // The order matters: the first three calls fill refEntity, which getRefBaseData then
        // reads.
        List<Map<String, Object>> metaSchemaList = new ArrayList<>();
        metaSchemaList.add(getBaseMetaInfo());
        metaSchemaList.add(getDataMetaschema());
        metaSchemaList.addAll(getDataEntryMetaschema());
        metaSchemaList.addAll(getRefBaseData());
        return metaSchemaList;
    }

    private List<Map<String, Object>> getRefBaseData() {
        List<Map<String, Object>> metaInfoList = new ArrayList<>();
        for (String metaNumber : refEntity) {
            List<Map<String, Object>> metaInfos = EntityInfo.getEntityInfoList(metaNumber);
            metaInfoList.addAll(metaInfos);
        }
        return metaInfoList;
    }


    private Map<String, Object> getBaseMetaInfo() {
        String fullname = PROTOCOL + "://" + number;
        Map<String, Object> metaInfo = new HashMap<>();
        metaInfo.put("type", MetaType.SERVICE.name());
        metaInfo.put("full_name", fullname);
        metaInfo.put("name", Hash.mur32(fullname));
        metaInfo.put("title", String.format(ResManager.loadKDString("外部数据模型/%s", "AccountEvent_4", "isc-iscb-platform-core"), name));
        metaInfo.put("remark", getRemarks());
        metaInfo.put("result_jst_tag", getResultScript());
        metaInfo.put("result_jst", ResManager.loadKDString("//默认转换结果", "AccountEvent_14", "isc-iscb-platform-core"));
        // getCommonField runs twice, which builds two separate lists with equal content; the set
        // removes the repeated refEntity entries, but the assistant groups are loaded twice.
        metaInfo.put("params", getCommonField());
        metaInfo.put("properties", getCommonField());
        return metaInfo;
    }

    /**
     * The capacity of size + 2 covers the fixed "eventclass" entry first and the "data" entry
     * last, with the system fields in model order between them.
     */
    private List<Map<String, Object>> getCommonField() {
        List<Map<String, Object>> properties = new ArrayList<>(systemFieldMap.size() + 2);
        properties.add(createFixProp("eventclass", ResManager.loadKDString("外部数据模型编码", "AccountEvent_5", "isc-iscb-platform-core"), "string", ""));
        for (Map.Entry<String, EventField> entry : systemFieldMap.entrySet()) {
            String fieldName = entry.getKey();
            EventField field = entry.getValue();
            String dataSchema = "";
            String remark = "";
            if (field.isBaseProp()) {
                refEntity.add(field.getRefBaseProp());
                dataSchema = field.getRefBaseProp();
            } else if (field.isAssistProp()) {
                refEntity.add("bos_assistantdata_detail");
                dataSchema = "bos_assistantdata_detail";
                // The assistant data group is loaded by the field's numeric id, and its localized
                // name becomes the remark.
                DynamicObject assist = BusinessDataServiceHelper.loadSingle(field.getRefAssistProp(), "bos_assistantdatagroup");
                remark = assist.getLocaleString("name").toString();
            }
            properties.add(createFixProp(fieldName, field.getName(), field.getIscDataSchemaDatatype(), dataSchema, remark));
        }
        // The "data" property points at the hash of the data full name, which equals the "name"
        // that getDataMetaschema gives the data STRUCT; this links the two entries.
        String dataSchema = Hash.mur32(getDataFullname());
        properties.add(createFixProp("data", ResManager.loadKDString("外部自定义数据", "AccountEvent_10", "isc-iscb-platform-core"), MetaType.STRUCT.name(), dataSchema));
        return properties;
    }

    /**
     * For number "EC001" this gives "account_event.EC001.data", and an entry "entryentity" gives
     * "account_event.EC001.data.entryentity".
     */
    private String getDataFullname() {
        return PROTOCOL + "." + number + ".data";
    }

    private String getDataEntryFullname(String entryFieldName) {
        return getDataFullname() + "." + entryFieldName;
    }

    /**
     * Only the first remark is used, and with none the key is left out. Callers pass "" rather
     * than null for plain fields, so those fields still get an empty data_schema.
     */
    private Map<String, Object> createFixProp(String name, String label, String dataType, String dataSchema, String... remark
    ) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("name", name);
        prop.put("label", label);
        prop.put("data_type", dataType);
        prop.put("is_nullable", Boolean.FALSE);
        if (dataSchema != null) {
            prop.put("data_schema", dataSchema);
        }
        if (remark.length > 0)
            prop.put("remark", remark[0]);
        return prop;

    }

    private Map<String, Object> getDataMetaschema() {
        String fullname = getDataFullname();
        Map<String, Object> metaInfo = new HashMap<>();
        metaInfo.put("type", MetaType.STRUCT.name());
        metaInfo.put("full_name", fullname);
        metaInfo.put("name", Hash.mur32(fullname));
        metaInfo.put("title", String.format(ResManager.loadKDString("外部数据模型.%s.自定义模型结构", "AccountEvent_11", "isc-iscb-platform-core"), name));
        metaInfo.put("properties", getDataProperties());
        return metaInfo;
    }

    private List<Map<String, Object>> getDataProperties() {
        // Head fields come first, then one ENTRIES property per entry. Each ENTRIES property's
        // data_schema is the hash of the entry full name, which matches the name that
        // getDataEntryMetaschema gives that entry's STRUCT.
        List<Map<String, Object>> properties = new ArrayList<>(headFieldMap.size() + entryNameMap.size());
        for (Map.Entry<String, EventField> entry : headFieldMap.entrySet()) {
            String fieldName = entry.getKey();
            EventField field = entry.getValue();
            Map<String, Object> prop = new HashMap<>();
            prop.put("name", fieldName);
            prop.put("label", field.getName());
            prop.put("data_type", field.getIscDataSchemaDatatype());
            prop.put("is_nullable", Boolean.FALSE);
            if (field.isBaseProp()) {
                refEntity.add(field.getRefBaseProp());
                prop.put("data_schema", field.getRefBaseProp());
            } else if (field.isAssistProp()) {
                refEntity.add("bos_assistantdata_detail");
                prop.put("data_schema", "bos_assistantdata_detail");
                DynamicObject assist = BusinessDataServiceHelper.loadSingle(field.getRefAssistProp(), "bos_assistantdatagroup");
                prop.put("remark", assist.getLocaleString("name").toString());
            }
            properties.add(prop);
        }
        for (Map.Entry<String, String> entry : entryNameMap.entrySet()) {
            String fieldName = entry.getKey();
            String entryName = entry.getValue();
            Map<String, Object> prop = new HashMap<>();
            prop.put("name", fieldName);
            prop.put("label", entryName);
            prop.put("data_type", "ENTRIES");
            prop.put("is_nullable", Boolean.FALSE);
            prop.put("data_schema", Hash.mur32(getDataEntryFullname(fieldName)));
            properties.add(prop);
        }

        return properties;
    }

    /**
     * Builds one STRUCT per entry, in the order the model listed the entries.
     */
    private List<Map<String, Object>> getDataEntryMetaschema() {
        List<Map<String, Object>> metaInfoList = new ArrayList<>(entryNameMap.size());
        for (Map.Entry<String, String> entry : entryNameMap.entrySet()) {
            String entryField = entry.getKey();
            String entryName = entry.getValue();
            Map<String, Object> metaInfo = new HashMap<>();
            String fullname = getDataEntryFullname(entryField);
            metaInfo.put("type", MetaType.STRUCT.name());
            metaInfo.put("full_name", fullname);
            metaInfo.put("name", Hash.mur32(fullname));
            metaInfo.put("title", String.format(ResManager.loadKDString("外部数据模型.%1$s.自定义模型结构.%2$s", "AccountEvent_12", "isc-iscb-platform-core"), name, entryName));
            metaInfo.put("properties", getDataEntryMetaschemaProperties(entryField));
            metaInfoList.add(metaInfo);
        }
        return metaInfoList;
    }

    private List<Map<String, Object>> getDataEntryMetaschemaProperties(String entryField) {
        // The get cannot return null here because every key in entryNameMap was also put into
        // entryFieldMap.
        List<Map<String, Object>> properties = new ArrayList<>(entryFieldMap.get(entryField).size());
        for (Map.Entry<String, EventField> entry : entryFieldMap.get(entryField).entrySet()) {
            String fieldName = entry.getKey();
            EventField field = entry.getValue();
            Map<String, Object> prop = new HashMap<>();
            prop.put("name", fieldName);
            prop.put("label", field.getName());
            // The data type is null when the model's dataType has no entry in EventField's
            // mapping.
            prop.put("data_type", field.getIscDataSchemaDatatype());
            prop.put("is_nullable", Boolean.FALSE);
            if (field.isBaseProp()) {
                refEntity.add(field.getRefBaseProp());
                prop.put("data_schema", field.getRefBaseProp());
            } else if (field.isAssistProp()) {
                refEntity.add("bos_assistantdata_detail");
                prop.put("data_schema", "bos_assistantdata_detail");
                DynamicObject assist = BusinessDataServiceHelper.loadSingle(field.getRefAssistProp(), "bos_assistantdatagroup");
                prop.put("remark", assist.getLocaleString("name").toString());
            }
            properties.add(prop);
        }
        return properties;
    }
}
