/*
 * Checks incoming request data against the declared inputs of an API before it runs, for trigger,
 * integration-object, data-copy and microservice APIs. Each check* method first asks notCheck
 * whether checking applies. It then turns the data into a batch of record maps and builds
 * IscApiParam.Field descriptors, taken either from the API's own input rows or, for schema-based
 * APIs, from the doc generator's property structures together with the source metadata. checkParam
 * sorts the fields by name and hands each non-empty record to IscApiParam.narrow.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.AbstractDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.DcType;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.ExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PullApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.PushApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.TransferApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.AbstractTriggerDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerExecuteApiDocGenerator;
import kd.isc.iscb.platform.core.connector.apic.doc.trigger.TriggerPushApiDocGenerator;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class CheckApiParamUtil {

    public static final String INPUT_FIELD = "input_field";
    public static final String INPUT_DATA_TYPE = "input_data_type";
    public static final String INPUT_IS_REQUIRED = "input_is_required";
    public static final String INPUT_DESCRIPTION = "input_description";
    public static final String INPUTS = "inputs";
    public static final String CHECK_PARAM_TYPE = "check_param_type";

    /**
     * Returns true, meaning skip the check, when the API or the data is null, when the data is
     * empty, or when the entity type has no check_param_type property. Otherwise the check is
     * skipped only when that flag is false.
     */
    public static boolean notCheck(DynamicObject api, Map<String, Object> data) {
        if (api == null || data == null || data.isEmpty()) {
            return true;
        } else {
            if (api.getDataEntityType().getProperties().containsKey(CHECK_PARAM_TYPE)) {
                return !api.getBoolean(CHECK_PARAM_TYPE);
            } else {
                return true;
            }
        }
    }

    public static void checkTriggerInput(DynamicObject api, Map<String, Object> data) {
        if (notCheck(api, data)) {
            return;
        }
        DynamicObject schema = DataCopySchema.get(D.l(api.get("data_copy_id")));
        List<Map<String, Object>> batch = new ArrayList<>();
        String type = api.getString("execution_type");
        DynamicObjectCollection params;
        AbstractTriggerDocGenerator generator;
        String field;
        // Switching on a String throws NullPointerException when execution_type is null. Any other
        // value besides PUSH and EXECUTE reaches the IscBizException branch.
        switch (type) {
            case "PUSH":
                // For PUSH, each element of the "data" entry is one record. For EXECUTE, the whole
                // request map is a single record.
                batch.addAll(CollectionUtils.toList(data.get("data")));
                params = schema.getDynamicObjectCollection("mapping_entries");
                generator = new TriggerPushApiDocGenerator(null, api, null);
                field = "mapping_src_column";
                break;
            case "EXECUTE":
                batch.add(data);
                params = schema.getDynamicObjectCollection("param_entries");
                generator = new TriggerExecuteApiDocGenerator(null, api, null);
                field = "params_name";
                break;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString(
                        "%s 不支持的类型。", "CheckApiParamUtil_1", "isc-iscb-platform-core"), type));
        }
        List<DynamicObject> supplier = new ArrayList<>();
        // The supplier list passed to setApiStruct is the same list passed to existPuts two lines
        // below.
        Map<String, ApiToXmlPropStruct> apiStruct = generator.setApiStruct(params, true, supplier);
        DynamicObject srcMeta = MetaDataSchema.get(D.l(schema.getDynamicObject("source_schema").getPkValue()));
        // requires is a nested map of the input paths, which getFieldsFromPropStruct walks
        // together with apiStruct.
        Map<String, Object> requires = ApiToXmlUtil.existPuts(srcMeta, field, supplier);
        List<IscApiParam.Field> fields = getFieldsFromPropStruct(null, requires, apiStruct, srcMeta);
        checkParam(batch, fields);
    }

    public static void checkMetaInput(DynamicObject api, Map<String, Object> data) {
        if (notCheck(api, data)) {
            return;
        }

        List<Map<String, Object>> batch;
        // For batch calls, the "data" entry is cast straight to a list of records. Otherwise the
        // whole request map is checked as one record.
        if (IntegrateObjectApiDispatcher.isBatch(api, data)) {
            //实体对象支持批量
            batch = (List<Map<String, Object>>) data.get("data");
        } else {
            batch = new ArrayList<>();
            batch.add(data);
        }

        DynamicObjectCollection collection = api.getDynamicObjectCollection(INPUTS);
        // No array or default-value property is given, so a field is an array only when its data
        // type is an entries type, and its default stays null.
        List<IscApiParam.Field> fields = getFields(collection, INPUT_FIELD, INPUT_DATA_TYPE, INPUT_DESCRIPTION, INPUT_IS_REQUIRED, null, null);
        checkParam(batch, fields);
    }

    public static void checkDcInput(DynamicObject api, Map<String, Object> data) {
        if (notCheck(api, data)) {
            return;
        }
        List<Map<String, Object>> batch = new ArrayList<>();
        List<DynamicObject> supplier = new ArrayList<>();
        // Enum.valueOf throws IllegalArgumentException for a name that is not a DcType constant,
        // so such values never reach the switch default.
        DcType type = DcType.valueOf(api.getString("type"));
        String entriesName;
        String field;
        AbstractDocGenerator generator;
        // PULL and EXECUTE check the request as one record against param_entries. PUSH and
        // TRANSFER check each element of "data" against mapping_entries.
        switch (type) {
            case PULL:
                batch.add(data);
                entriesName = "param_entries";
                field = "params_name";
                generator = new PullApiDocGenerator(null, api, null);
                break;
            case EXECUTE:
                batch.add(data);
                entriesName = "param_entries";
                field = "params_name";
                generator = new ExecuteApiDocGenerator(null, api, null);
                break;
            case PUSH:
                batch.addAll(CollectionUtils.toList(data.get("data")));
                entriesName = "mapping_entries";
                field = "mapping_src_column";
                generator = new PushApiDocGenerator(null, api, null);
                break;
            case TRANSFER:
                batch.addAll(CollectionUtils.toList(data.get("data")));
                entriesName = "mapping_entries";
                field = "mapping_src_column";
                generator = new TransferApiDocGenerator(null, api, null);
                break;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString(
                        "%s 不支持的类型。", "CheckApiParamUtil_1", "isc-iscb-platform-core"), type));
        }
        // Data-copy APIs find their schema through schema_id, where trigger APIs use data_copy_id.
        DynamicObject opObj = DataCopySchema.get(D.l(api.get("schema_id")));
        Map<String, ApiToXmlPropStruct> apiStruct = generator.setApiStruct(opObj.getDynamicObjectCollection(entriesName), true, supplier);
        DynamicObject srcMeta = MetaDataSchema.get(D.l(opObj.getDynamicObject("source_schema").getPkValue()));
        Map<String, Object> requires = ApiToXmlUtil.existPuts(srcMeta, field, supplier);
        List<IscApiParam.Field> fields = getFieldsFromPropStruct(null, requires, apiStruct, srcMeta);
        checkParam(batch, fields);
    }

    public static void checkMsInput(DynamicObject api, Map<String, Object> data) {
        if (notCheck(api, data)) {
            return;
        }
        DynamicObjectCollection inputs = api.getDynamicObjectCollection(INPUTS);
        // An API with no input rows passes without any check.
        if (CollectionUtils.isEmpty(inputs)) {
            return;
        }
        List<IscApiParam.Field> fields = new ArrayList<>(inputs.size());
        for (DynamicObject input : inputs) {
            String dateType = input.getString(INPUT_DATA_TYPE);
            // ENTRIES or ARRAY, in any letter case, marks a field as an array. Every field here is
            // built as not required, and the request is checked as a single record.
            boolean isArray = "ENTRIES".equalsIgnoreCase(dateType) || "ARRAY".equalsIgnoreCase(dateType);
            fields.add(new IscApiParam.Field(input.getString(INPUT_FIELD), dateType, input.getString(INPUT_DESCRIPTION), isArray, false, null));
        }
        checkParam(Collections.singletonList(data), fields);
    }

    /**
     * 用于将类型中的不同点溯源到一致点
     */
    public static String translateType(String type) {
        // Folds list and alias spellings into one base type, for example "List(bigint)" becomes
        // "long", "bit" becomes "boolean" and "nclob" becomes "string". Any other value is
        // returned unchanged, and a null value makes the switch throw NullPointerException.
        switch (type) {
            case "List(nclob)":
            case "nclob":
            case "string":
                return "string";
            case "int":
            case "List(int)":
                return "int";
            case "decimal":
            case "List(decimal)":
                return "decimal";
            case "List(datetime)":
            case "datetime":
                return "datetime";
            case "List(date)":
            case "date":
                return "date";
            case "List(time)":
            case "time":
                return "time";
            case "bigint":
            case "List(bigint)":
            case "long":
                return "long";
            case "bit":
            case "List(bit)":
            case "boolean":
                return "boolean";
            case "ENUM":
                return "ENUM";
            default:
                return type;
        }

    }

    private static List<IscApiParam.Field> getFields(DynamicObjectCollection params, String nameProperty, String dataTypeProperty, String titleProperty, String requiredProperty, String isArrayProperty, String defaultValueProperty) {
        // A null or empty collection gives an empty, immutable list.
        if (CollectionUtils.isEmpty(params)) {
            return Collections.emptyList();
        }
        List<IscApiParam.Field> fields = new ArrayList<>(params.size());
        for (DynamicObject p : params) {
            fields.add(getField(p, nameProperty, dataTypeProperty, titleProperty, requiredProperty, isArrayProperty, defaultValueProperty));
        }
        return fields;
    }

    private static IscApiParam.Field getField(DynamicObject entity, String nameProperty, String dataTypeProperty, String titleProperty, String requiredProperty, String isArrayProperty, String defaultValueProperty) {
        // When a property name is empty, the matching part of the field is null, or false for the
        // two flags.
        String name = StringUtil.isEmpty(nameProperty) ? null : entity.getString(nameProperty);
        String dataType = StringUtil.isEmpty(dataTypeProperty) ? null : entity.getString(dataTypeProperty);
        String title = StringUtil.isEmpty(titleProperty) ? null : entity.getString(titleProperty);
        boolean required = !StringUtil.isEmpty(requiredProperty) && entity.getBoolean(requiredProperty);
        boolean isArray = !StringUtil.isEmpty(isArrayProperty) && entity.getBoolean(isArrayProperty);
        // An entries data type overrides whatever was read: the field becomes an array of type
        // STRUCT.
        if (ApiToXmlUtil.isEntries(dataType)) {
            dataType = "STRUCT";
            isArray = true;
        }
        Object defaultValue = StringUtil.isEmpty(defaultValueProperty) ? null : entity.getString(defaultValueProperty);

        return new IscApiParam.Field(name, dataType, title, isArray, required, defaultValue);
    }

    private static void checkParam(List<Map<String, Object>> batch, List<IscApiParam.Field> fields) {
        // The sorted copy is assigned to the local variable only, so the caller's list keeps its
        // order.
        fields = fields.stream().sorted(Comparator.comparing(IscApiParam.Field::getName)).collect(Collectors.toList());
        IscApiParam param = new IscApiParam(fields);
        for (Map<String, Object> map : batch) {
            // Null and empty records are skipped, so they are never narrowed.
            if (map != null && !map.isEmpty()) {
                param.narrow(map);
            }
        }
    }

    /**
     * @param prefix    元数据迭代的前缀引用，如 a[1].b转化成a[1]
     * @param requires  传入参数转化成地图，如input.a[1].b转化成:{"a":{"b":null},"c":null}
     * @param apiStruct 迭代结果，方便取类型
     * @param srcMeta   是元从数据的维度，方便判断array类型
     * @return 结果fields
     */
    private static List<IscApiParam.Field> getFieldsFromPropStruct(String prefix, Map<String, Object> requires, Map<String, ApiToXmlPropStruct> apiStruct, DynamicObject srcMeta) {
        List<IscApiParam.Field> fieldList = new ArrayList<>();
        for (Map.Entry<String, Object> entry : requires.entrySet()) {
            // Builds dotted paths as it recurses: prefix "a" with key "b" gives "a.b", which is
            // also the lookup key into apiStruct.
            String path = prefix == null ? entry.getKey() : prefix + '.' + entry.getKey();
            // A path with no structure gets a placeholder named after the path, with a null type
            // and a null description.
            ApiToXmlPropStruct propStruct = apiStruct.get(path) == null ? new ApiToXmlPropStruct(path, null, null) : apiStruct.get(path);
            if ((entry.getValue() instanceof Integer) && ApiToXmlUtil.isRef(propStruct.getDataType())) {
                apiStruct.get(path).setDesc();
            }
            boolean isArray = false, required = false;
            String dataType = propStruct.getDataType();
            // A Map value is a nested object. Its own field is added first and its children are
            // added after it, with the current path as their prefix. When it has no declared type
            // it becomes STRUCT, and it is an array only when the source metadata marks the
            // property as an entries type.
            if (entry.getValue() instanceof Map) {
                if (StringUtil.isEmpty(propStruct.getDataType())) {
                    dataType = "STRUCT";
                    String type = ApiToXmlUtil.getProperty(srcMeta, propStruct.getName(), "data_type");
                    if (ApiToXmlUtil.isEntries(type)) {
                        isArray = true;
                    }
                }
                //Field(String name, String dataType, String description, boolean isArray, boolean required, Object defaultValue)
                IscApiParam.Field field = new IscApiParam.Field(propStruct.getName(), dataType, propStruct.getDesc(), isArray, required, null);
                fieldList.add(field);
                fieldList.addAll(getFieldsFromPropStruct(path, (Map<String, Object>) entry.getValue(), apiStruct, srcMeta));
            } else {
                // Leaf fields keep the type from the property structure. In both branches,
                // required stays false.
                IscApiParam.Field field = new IscApiParam.Field(propStruct.getName(), dataType, propStruct.getDesc(), isArray, required, null);
                fieldList.add(field);
            }
        }
        return fieldList;
    }
}
