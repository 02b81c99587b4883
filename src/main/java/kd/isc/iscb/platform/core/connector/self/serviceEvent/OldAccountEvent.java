/*
 * Builds the connector metadata for an accounting event under the older data model. getServiceInfo
 * loads the event configuration whose number matches the constructor argument and turns it into a
 * list of schema maps: the service description, then the struct for its data payload, then one
 * struct per field of type entry. Each struct is named by Hash.mur32 of its full name, and the
 * property that refers to it stores that same hash in data_schema.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/**
 * Each instance is bound to one event number, and the database lookup and every full name are
 * derived from it.
 */
public class OldAccountEvent implements ServiceEvent {

    public static final String PROTOCOL = "account_event";
    private String number;
    /**
     * Entity queried in getServiceInfo for the event configuration.
     */
    private static final String META_NUMBER = "ai_eventclass";

    /**
     * Maps a configured field type to a connector data type. A type missing here yields a null
     * data_type because HashMap.get returns null. Entry fields map to ENTRIES and also get a
     * data_schema link.
     */
    private static Map<String, Object> dataTypeMapping = new HashMap<>();
    static {
        dataTypeMapping.put("txt", "string");
        dataTypeMapping.put("number", "string");
        dataTypeMapping.put("date", "datetime");
        dataTypeMapping.put("basedata", "string"); // 基础资料字段统一采用string数据类型
        dataTypeMapping.put("entry", "ENTRIES");
        dataTypeMapping.put("boolean", "boolean");
        dataTypeMapping.put("assistant", "string");
    }

    /**
     * Localized hint appended to both lookup errors and also stored as the service remark.
     */
    private static String getRemarks() {
        return ResManager.loadKDString("详情请查看菜单：财务云-会计事件库-外部数据接入-外部数据模型", "OldAccountEvent_0", "isc-iscb-platform-core", new Object[0]);
    }

    /**
     * Stored under result_jst_tag: the script parses $result and, when success is true, returns
     * the id of the first data element with type SAVE; otherwise it throws with the raw result
     * text.
     */
    private static String getResultScript() {
        return String.format(ResManager.loadKDString("//此脚本由连接器自动生成，严禁修改", "OldAccountEvent_2", "isc-iscb-platform-core", new Object[0]))
            + "\nvar res = String.ParseJson($result);\nif(res.success){\n  return {\"id\":res.data[0].id,\"type\":\"SAVE\"};\n}\nelse{\n"
            + String.format(ResManager.loadKDString("throw \"返回结果和错误原因：\"+$result;", "OldAccountEvent_1", "isc-iscb-platform-core", new Object[0]))
            + "\n}";
    }

    public OldAccountEvent(String number) {
        this.number = number;
    }

    @Override
    public List<Map<String, Object>> getServiceInfo() {
        // Both nested collections, fieldentryentity and its entryentity rows, are loaded here,
        // because the schema builders read them later without loading again.
        QFilter qFilter = new QFilter("number", "=", number);
        String prop = "id, name,fieldentryentity.fieldname,fieldentryentity.fieldalias,fieldentryentity.fieldtype,fieldentryentity.ismustinput,entryentity.entryfieldname,entryentity.entryfieldalias,entryentity.entryfieldtype,entryentity.entryismustinput";
        DynamicObject[] list = BusinessDataServiceHelper.load(META_NUMBER, prop, new QFilter[]{qFilter});
        // Exactly one match builds the schema; zero and several matches each throw, with distinct
        // not-configured and duplicate messages.
        if (list.length == 1) {
            return getMetaSchema(list[0]);
        }
        if (list.length == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("编码为【%1$s】的会计事件没有配置。%2$s", "OldAccountEvent_3", "isc-iscb-platform-core", new Object[0]), number, getRemarks())); //$NON-NLS-1$
        }
        throw new IscBizException(String.format(ResManager.loadKDString("编码为【%1$s】的会计事件有重复配置。%2$s", "OldAccountEvent_4", "isc-iscb-platform-core", new Object[0]), number, getRemarks())); //$NON-NLS-1$

    }

    private List<Map<String, Object>> getMetaSchema(DynamicObject obj) {
        String fullname = PROTOCOL + "://" + number;
        Map<String, Object> metaInfo = new HashMap<>();
        metaInfo.put("type", MetaType.SERVICE.name());
        metaInfo.put("full_name", fullname);
        metaInfo.put("name", Hash.mur32(fullname));
        metaInfo.put("title", String.format(ResManager.loadKDString("会计事件/%s", "OldAccountEvent_5", "isc-iscb-platform-core", new Object[0]), obj.getString("name")));
        metaInfo.put("remark", getRemarks());
        metaInfo.put("result_jst_tag", getResultScript());
        metaInfo.put("result_jst", ResManager.loadKDString("//默认转换结果", "OldAccountEvent_6", "isc-iscb-platform-core", new Object[0]));
        // params and properties come from separate calls, so the two entries hold distinct lists
        // and maps.
        metaInfo.put("params", getCommonField(obj));
        metaInfo.put("properties", getCommonField(obj));
        // The service entry comes first, then the data struct, then the entry structs in field
        // order.
        List<Map<String, Object>> metaSchemaList = new ArrayList<>();
        metaSchemaList.add(metaInfo);
        metaSchemaList.add(getDataMetaSchema(obj));
        metaSchemaList.addAll(getRefMetaSchema(obj));

        return metaSchemaList;
    }

    /**
     * Fixed envelope fields of every call: five strings plus the data struct, none nullable.
     */
    private List<Map<String, Object>> getCommonField(DynamicObject obj) {
        List<Map<String, Object>> properties = new ArrayList<>();

        // 会计事件类型编码
        properties.add(createFixProp("eventclass", ResManager.loadKDString("会计事件类型编码", "OldAccountEvent_7", "isc-iscb-platform-core", new Object[0]), "string", ""));
        // 会计事件编码
        properties.add(createFixProp("number", ResManager.loadKDString("会计事件编码", "OldAccountEvent_8", "isc-iscb-platform-core", new Object[0]), "string", ""));
        // 核算组织编码
        properties.add(createFixProp("org", ResManager.loadKDString("核算组织编码", "OldAccountEvent_9", "isc-iscb-platform-core", new Object[0]), "string", ""));
        // 来源系统
        properties.add(createFixProp("sourcesys", ResManager.loadKDString("来源系统", "OldAccountEvent_10", "isc-iscb-platform-core", new Object[0]), "string", ""));
        // 是否分页
        properties.add(createFixProp("paging", ResManager.loadKDString("是否分页", "OldAccountEvent_11", "isc-iscb-platform-core", new Object[0]), "string", ""));
        // 会计事件数据
        String fullname = getDataFullname();
        // The data_schema is the hash of account_event.<number>.data, the same value
        // getDataMetaSchema uses as its name, which links the payload field to its struct.
        properties.add(createFixProp("data", ResManager.loadKDString("会计事件数据", "OldAccountEvent_12", "isc-iscb-platform-core", new Object[0]), MetaType.STRUCT.name(), Hash.mur32(fullname)));
        return properties;
    }

    private String getDataFullname() {
        return PROTOCOL + "." + number + ".data";
    }

    /**
     * data_schema is added whenever the argument is non-null.
     */
    private Map<String, Object> createFixProp(String name, String label, String dataType, String dataSchema) {
        Map<String, Object> prop = new HashMap<>();
        prop.put("name", name);
        prop.put("label", label);
        prop.put("data_type", dataType);
        prop.put("is_nullable", Boolean.FALSE);
        if (dataSchema != null) {
            prop.put("data_schema", dataSchema);
        }
        return prop;
    }

    /**
     * Its name must stay equal to the hash that getCommonField stores for the data field.
     */
    private Map<String, Object> getDataMetaSchema(DynamicObject obj) {
        String fullname = getDataFullname();
        Map<String, Object> metaInfo = new HashMap<>();
        metaInfo.put("type", MetaType.STRUCT.name());
        metaInfo.put("full_name", fullname);
        metaInfo.put("name", Hash.mur32(fullname));
        metaInfo.put("title", String.format(ResManager.loadKDString("会计事件.%s.数据结构", "OldAccountEvent_13", "isc-iscb-platform-core", new Object[0]), obj.getString("name")));
        metaInfo.put("properties", getDataProperties(obj));
        return metaInfo;
    }

    private List<Map<String, Object>> getDataProperties(DynamicObject obj) {
        DynamicObjectCollection fieldentryentity = obj.getDynamicObjectCollection("fieldentryentity");
        List<Map<String, Object>> properties = new ArrayList<>(fieldentryentity.size());
        Map<String, Object> prop;
        for (DynamicObject entry : fieldentryentity) {
            prop = new HashMap<>();
            prop.put("name", entry.getString("fieldname"));
            prop.put("label", entry.getString("fieldalias"));
            prop.put("data_type", dataTypeMapping.get(entry.getString("fieldtype")));
            // A must-input field becomes non-nullable, and an optional one becomes nullable.
            prop.put("is_nullable", !entry.getBoolean("ismustinput"));
            // The data_schema is the hash of account_event.<number>.<fieldname>, which matches the
            // name of the struct getRefMetaSchema builds for the same field. Change both together.
            if ("entry".equals(entry.getString("fieldtype"))) {
                prop.put("data_schema", Hash.mur32(getRefFullname(entry.getString("fieldname"))));
            }

            properties.add(prop);
        }
        return properties;
    }

    /**
     * Only fields of type entry produce a struct, built from that field's own entryentity rows.
     * For E01 with an entry field lines, the full name is account_event.E01.lines.
     */
    private List<Map<String, Object>> getRefMetaSchema(DynamicObject obj) {
        DynamicObjectCollection fieldentryentity = obj.getDynamicObjectCollection("fieldentryentity");
        List<Map<String, Object>> metaInfoList = new ArrayList<>(fieldentryentity.size());
        Map<String, Object> metaInfo;
        for (DynamicObject entry : fieldentryentity) {
            if ("entry".equals(entry.getString("fieldtype"))) {
                metaInfo = new HashMap<>();
                String fullname = getRefFullname(entry.getString("fieldname"));
                metaInfo.put("type", MetaType.STRUCT.name());
                metaInfo.put("full_name", fullname);
                metaInfo.put("name", Hash.mur32(fullname));
                metaInfo.put("title", String.format(ResManager.loadKDString("会计事件.%1$s.%2$s", "OldAccountEvent_14", "isc-iscb-platform-core", new Object[0]), obj.getString("name"), entry.getString("fieldalias")));
                metaInfo.put("properties", getRefProperties(entry));
                metaInfoList.add(metaInfo);
            }
        }
        return metaInfoList;
    }

    private String getRefFullname(String entryName) {
        return PROTOCOL + "." + number + "." + entryName;
    }

    /**
     * Child rows are mapped like getDataProperties maps fields, but they never get a data_schema.
     */
    private List<Map<String, Object>> getRefProperties(DynamicObject entry) {
        DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
        List<Map<String, Object>> properties = new ArrayList<>(entryentity.size());
        Map<String, Object> prop;
        for (DynamicObject sonentry : entryentity) {
            // The test reads the parent row, so for a row passed from getRefMetaSchema it holds
            // for every child.
            if ("entry".equals(entry.getString("fieldtype"))) {
                prop = new HashMap<>();
                prop.put("name", sonentry.getString("entryfieldname"));
                prop.put("label", sonentry.getString("entryfieldalias"));
                prop.put("data_type", dataTypeMapping.get(sonentry.getString("entryfieldtype")));
                prop.put("is_nullable", !sonentry.getBoolean("entryismustinput"));
                properties.add(prop);
            }
        }
        return properties;
    }
}
