/*
 * Builds sample JSON payloads from metadata schema records, giving each field a placeholder value
 * based on its type. A schema is loaded by id and its property, parameter or result rows are
 * walked in order. Nested ENTRIES or REF fields are resolved through findMetaByDataSchema to
 * another schema in the same group and handled recursively. An optional requires map limits and
 * shapes the output: its keys pick fields, a map value stands for a nested level whose keys pick
 * that level's fields, and null means every field. Placeholders come from getDefaultValue, which
 * reads enum constants and referenced primary keys.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.util.Numeric;

public class JsonSampleUtil {

    private static final String DATA_TYPE_REF = "REF";
    // prop
    private static final String FIELD_DATA_SCHEMA = "data_schema";
    private static final String FIELD_DATA_TYPE = "data_type";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";

    private static final String ENTITY_ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String DATA_TYPE_ENTRIES = "ENTRIES";

    /**
     * Serialises every property of the schema, pretty printed, and keeps null-valued keys so that
     * fields whose placeholder is null still appear.
     */
    public static String toJsonString(long metaId) {
        return JSON.toJSONString(toJSONObject(metaId, null),
                SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }

    /**
     * Builds a skeleton from the requires map alone, without loading metadata. Plain keys map to
     * null, and map-valued keys become a one-element array holding the nested skeleton, so {a:1,
     * e:{b:1}} gives {a:null, e:[{b:null}]}.
     */
    public static JSONObject toJSONObject(Map<String, Object> requires) {
        JSONObject data = new JSONObject();
        for (Map.Entry<String, Object> item : requires.entrySet()) {
            final String key = item.getKey();
            if (item.getValue() instanceof Map) {//分录
                JSONArray array = new JSONArray();
                array.add(toJSONObject(getSubRequires(requires, key)));
                data.put(key, array);
            } else {
                data.put(key, null);
            }
        }
        return data;
    }


    public static JSONObject toJSONObject(long metaId, Map<String, Object> requires) {
        return toJSONObject(metaId, requires, false);
    }

    /**
     * 根据metadata id 和 required map返回json对象
     *
     * @param metaId       元数据id
     * @param requires     取的字段map
     * @param onlyMustInput 是否只取必填字段
     */
    public static JSONObject toJSONObject(long metaId, Map<String, Object> requires, boolean onlyMustInput) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, ENTITY_ISC_METADATA_SCHEMA);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
        // The LinkedHashMap keeps output keys in the schema's property order.
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        for (DynamicObject p : properties) {
            boolean required = D.x(p.getString("required"));
            String field = p.getString("prop_name");
            // A field is emitted when requires is null or names it. With onlyMustInput set, its
            // required flag must also be true.
            if (isRequiredField(requires, field)) {
                if (!onlyMustInput || required) {
                    String type = p.getString(FIELD_DATA_TYPE);
                    String schema = p.getString(FIELD_DATA_SCHEMA);
                    if (DATA_TYPE_ENTRIES.equals(type)) {// 分录
                        generateEntrySampleData(requires, onlyMustInput, meta, data, field, schema);
                    } else {
                        // A REF field expands into a nested object only when requires gives a map
                        // for it. Otherwise it gets the referenced schema's primary-key
                        // placeholder from getDefaultValue.
                        if (requires != null && DATA_TYPE_REF.equals(type)
                                && requires.get(field) instanceof Map) {// REF 引用、主数据
                            generateRefSampleData(requires, onlyMustInput, meta, data, field, schema);
                        } else {// other case
                            Object value = getDefaultValue(meta, type, schema);
                            data.put(field, value);
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * 引用、主数据样例数据
     */
    private static void generateRefSampleData(Map<String, Object> requires, boolean onlyMustInput, DynamicObject meta,
                                              JSONObject data, String field, String schema) {
        JSONObject obj = new JSONObject();
        DynamicObject entry = findMetaByDataSchema(meta, schema);
        // If findMetaByDataSchema gives no record, or one whose id is 0, the field gets an empty
        // object. Otherwise the referenced schema is expanded recursively with the nested requires
        // and the same onlyMustInput flag.
        if (entry == null || D.l(entry.getPkValue()) == 0) {
            data.put(field, obj);
        } else {
            obj = toJSONObject(D.l(entry.getPkValue()), getSubRequires(requires, field), onlyMustInput);
            data.put(field, obj);
        }
    }

    /**
     * 分录样例数据
     */
    private static void generateEntrySampleData(Map<String, Object> requires, boolean onlyMustInput, DynamicObject meta,
                                                JSONObject data, String field, String schema) {
        JSONArray array = new JSONArray();
        DynamicObject entry = findMetaByDataSchema(meta, schema);
        // Follows the same rule as references, but yields an empty list, or an array holding one
        // sample row built recursively from the entry schema.
        if (entry == null || D.l(entry.getPkValue()) == 0) {
            data.put(field, Collections.emptyList());
        } else {
            JSONObject sub = toJSONObject(D.l(entry.getPkValue()), getSubRequires(requires, field), onlyMustInput);
            array.add(sub);
            data.put(field, array);
        }
    }


    /**
     * 生成API是入参demo
     *
     * @param metaId
     * @param requires 入参结构，非demo值
     */
    public static JSONObject toJSONObjectParam(long metaId, Map<String, Object> requires) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, ENTITY_ISC_METADATA_SCHEMA);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("param_entryentity");
        // Unlike the other builders, the output starts as a copy of requires. Keys that are not
        // parameters keep their given values, while parameter keys are overwritten with
        // placeholders. A null requires starts from an empty map.
        JSONObject data = new JSONObject(requires == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<String, Object>(requires));
        for (DynamicObject p : properties) {
            String field = p.getString("param_number");
            String type = p.getString("param_type");
            String schema = p.getString("param_schema");
            // ENTRIES parameters recurse into the entry schema with the nested requires. A non-map
            // requires value for such a key throws IllegalArgumentException from getSubRequires.
            if (DATA_TYPE_ENTRIES.equals(type)) {
                JSONArray array = new JSONArray();
                DynamicObject entry = findMetaByDataSchema(meta, schema);
                if (entry == null || D.l(entry.getPkValue()) == 0) {
                    data.put(field, Collections.emptyList());
                } else {
                    JSONObject sub = toJSONObjectParam(D.l(entry.getPkValue()), getSubRequires(requires, field));
                    array.add(sub);
                    data.put(field, array);
                }
            } else {
                Object value = getDefaultValue(meta, type, schema);
                data.put(field, value);
            }
        }
        return data;
    }


    /**
     * 生成API是出参demo
     *
     * @param metaId
     * @param requires 字段结构，非demo值
     */
    public static JSONObject toJSONObjectResult(long metaId, Map<String, Object> requires) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, ENTITY_ISC_METADATA_SCHEMA);
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("result_entryentity");
        // Result samples come from the result rows only. requires is used just to pass nested maps
        // down to ENTRIES fields, not to pick or seed keys.
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        for (DynamicObject p : properties) {
            String field = p.getString("result_number");
            String type = p.getString("result_type");
            String schema = p.getString("result_schema");
            if (DATA_TYPE_ENTRIES.equals(type)) {
                JSONArray array = new JSONArray();
                DynamicObject entry = findMetaByDataSchema(meta, schema);
                if (entry == null || D.l(entry.getPkValue()) == 0) {
                    data.put(field, Collections.emptyList());
                } else {
                    JSONObject sub = toJSONObjectResult(D.l(entry.getPkValue()), getSubRequires(requires, field));
                    array.add(sub);
                    data.put(field, array);
                }
            } else {
                Object value = getDefaultValue(meta, type, schema);
                data.put(field, value);
            }
        }
        return data;
    }


    public static JSONObject parseRequires(long metaId, Map<String, Object> requires) {
        // Output is driven by the requires keys rather than by the schema, so every key appears,
        // in requires order. A null map is rejected.
        Assert.notNull(requires, ResManager.loadKDString("取数字段不允许为空", "JsonSampleUtil_0", "isc-iscb-platform-core"));
        // Id 0 uses a blank schema with no properties, so every key falls back to defaultProp.
        DynamicObject meta = D.l(metaId) != 0 ? BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema")
                : BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        DynamicObjectCollection propEntries = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
        // A fresh row of the property type, used for any key that the schema does not list.
        DynamicObject defaultProp = new DynamicObject(propEntries.getDynamicObjectType());
        Map<String, DynamicObject> properties = collectProperties(propEntries);
        JSONObject data = new JSONObject(new LinkedHashMap<>());
        for (Map.Entry<String, Object> entry : requires.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            DynamicObject prop = properties.getOrDefault(key, defaultProp);
            String type = prop.getString(FIELD_DATA_TYPE);
            String schema = prop.getString(FIELD_DATA_SCHEMA);
            // A map value marks a nested level. A REF property becomes a single nested object and
            // any other type a one-element array, so for {cust:{name:1}} a REF cust gives
            // {cust:{name:...}} and an ENTRIES cust gives {cust:[{name:...}]}.
            if (value instanceof Map) {
                DynamicObject subMeta = findMetaByDataSchema(meta, schema);
                JSONObject sub = parseRequires(D.l(subMeta.getPkValue()), getSubRequires(requires, key));
                if (DATA_TYPE_REF.equals(type)) {
                    data.put(key, sub);
                } else {
                    JSONArray array = new JSONArray();
                    array.add(sub);
                    data.put(key, array);
                }
            } else {
                // Scalar keys get the placeholder for their property type, and getDefaultValue
                // needs a non-null type here.
                data.put(key, getDefaultValue(meta, type, schema));
            }

        }
        return data;
    }

    private static Map<String, DynamicObject> collectProperties(DynamicObjectCollection collection) {
        // Keys are prop_name values, and if two rows share a name the later row wins.
        Map<String, DynamicObject> map = new HashMap<>(collection.size());
        for (DynamicObject o : collection) {
            map.put(o.getString("prop_name"), o);
        }
        return map;
    }

    /**
     * Null requires means no restriction, so every field counts as requested.
     */
    private static boolean isRequiredField(Map<String, Object> requires, String field) {
        if (requires == null) {
            return true;
        }
        return requires.containsKey(field);

    }


    @SuppressWarnings("unchecked")
    private static Map<String, Object> getSubRequires(Map<String, Object> requires, String key) {
        if (requires == null) {
            return null;
        }
        Object value = requires.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        } else {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("分录%1$s取数字段应为map, 实际为：%2$s", "JsonSampleUtil_3", "isc-iscb-platform-core"), key, value));
        }
    }

    /**
     * Maps a data type to a placeholder: an empty string for text, FALSE, BigDecimal zero, Integer
     * 0 for both integer and long, and a fixed epoch datetime string. boid and unknown types give
     * null, while ENUM and REF are looked up through the schema. A null dataType throws
     * NullPointerException, as any switch on a null String does.
     */
    public static Object getDefaultValue(DynamicObject meta, String dataType, String dataSchema) {
        switch (dataType) {
            case "string":
            case "ml_string":
                return "";
            case "boolean":
                return Boolean.FALSE;
            case "BigDecimal":
                return BigDecimal.ZERO;
            case "integer":
            case "long":
                return 0;
            case "boid":
                return null;
            case "ENUM":
                return getEnumValue(meta, dataSchema);
            case "REF":
                return getRefValue(meta, dataSchema);
            case "datetime":
                return "1970-01-01 00:00:00";
            default:
                return null;
        }
    }

    /**
     * Returns the placeholder of the first property flagged is_primary_key in the referenced
     * schema. It returns null when that schema has no properties or no key. The key's own type and
     * schema are resolved against the outer meta's group.
     */
    public static Object getRefValue(DynamicObject meta, String dataSchema) {
        DynamicObject ref = findMetaByDataSchema(meta, dataSchema);
        if (ref == null || CollectionUtils.isEmpty(ref.getDynamicObjectCollection(PROP_ENTRYENTITY))) {
            return null;
        }
        DynamicObjectCollection properties = ref.getDynamicObjectCollection(PROP_ENTRYENTITY);
        for (DynamicObject p : properties) {
            if (D.x(p.get("is_primary_key"))) {
                return getDefaultValue(meta, p.getString(FIELD_DATA_TYPE), p.getString(FIELD_DATA_SCHEMA));
            }
        }
        return null;
    }

    /**
     * Uses the first constant of the enum schema. A numeric string such as "1" is parsed into a
     * number, anything else such as "A" stays a string, and a schema with no constants gives null.
     */
    public static Object getEnumValue(DynamicObject meta, String dataSchema) {
        DynamicObject enumMeta = findMetaByDataSchema(meta, dataSchema);
        if (enumMeta == null || CollectionUtils.isEmpty(enumMeta.getDynamicObjectCollection("consts_entryentity"))) {
            return null;
        }
        DynamicObject item = enumMeta.getDynamicObjectCollection("consts_entryentity").get(0);
        String value = item.getString("const_value");
        if (StringUtils.isNumericString(value)) {
            return Numeric.parse(value);
        }
        return value;
    }

    public static DynamicObject findMetaByDataSchema(DynamicObject meta, String dataSchema) {
        // Looks up the schema number within the same group as meta. This first query only needs
        // the id.
        QFilter filter = new QFilter("group", "=", meta.get("group_id")).and("number", "=", dataSchema);
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_ISC_METADATA_SCHEMA, "id", new QFilter[]{filter});
        // A miss returns a new blank schema object instead of null, so callers get an object with
        // no rows. A hit reloads the full record by id from the cache.
        if (object == null) {
            return BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_METADATA_SCHEMA);
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache(object.get("id"), ENTITY_ISC_METADATA_SCHEMA);
        }
    }


}
