/*
 * Builds documentation pieces for API and metadata-schema records: localized type labels,
 * tree-drawing prefixes, sample output JSON, and nested maps of required input fields. getProperty
 * resolves dotted field names against a schema's prop_entryentity rows, following data_schema into
 * child schemas. formatName and existPuts use it to decide whether the part before the last dot is
 * an entries or ref node, or whether the whole dotted string is one plain name. existPuts groups
 * node fields by parent path and passes them to MetaApiDocBuilder to assemble a nested map whose
 * leaves are 1. getOutputJsonExample chooses the sample's shape by the API's operation.
 */
package kd.isc.iscb.platform.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.Const;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilder;
import kd.isc.iscb.util.dt.D;

@SuppressWarnings("unchecked")
public final class ApiToXmlUtil implements Const {

    /**
     * Field names that isInput accepts; the match is exact and case-sensitive.
     */
    private static final String[] inputList = {"mapping_src_column", "params_name", "prop_name", "input_field"};

    /**
     * Prefix match, so any type that starts with ENTRIES counts; null gives false.
     */
    public static boolean isEntries(String type) {
        return type != null && type.startsWith("ENTRIES");
    }

    /**
     * Keeps only the text after the last dot, so "a.b.c" gives "c"; text without a dot is returned
     * unchanged.
     */
    public static String formatDesc(String text) {
        if (text == null) return null;
        int dotIndex = text.lastIndexOf('.');
        if (dotIndex > -1) {
            return text.substring(dotIndex + 1);
        }
        return text;
    }

    /**
     * For "entry.qty", looks up the data_type of "entry"; if that type is entries or ref, returns
     * "qty", otherwise keeps "entry.qty" whole. With a null meta, the name is always cut to its
     * last segment.
     */
    public static String formatName(DynamicObject meta, String name) {
        if (name == null) return null;
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > -1 && meta != null) {
            // The prefix may itself contain dots; getProperty resolves it level by level.
            String type = getProperty(meta, name.substring(0, dotIndex), "data_type");
            if(!isEntries(type) && !isRef(type)) return name;
            return name.substring(dotIndex + 1);
        }
        // With no dot, dotIndex is -1, so substring(0) returns the whole name.
        return name.substring(dotIndex + 1);
    }

    /**
     * Resolves a possibly dotted name to a column of its matching prop_entryentity row. Without a
     * dot, the row whose prop_name equals the name is used, and null means no match. With a dot,
     * the split is at the first dot: "order.line.qty" finds row "order", loads its child schema
     * from data_schema, and recurses with "line.qty".
     */
    public static String getProperty(DynamicObject meta, String name, String property) {
        int pos = name.indexOf('.');
        DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
        if (pos < 0) {
            for (DynamicObject prop : properties) {
                if (prop.get("prop_name").equals(name)) {
                    return prop.getString(property);
                }
            }
            return null;
        } else {
            String entry = name.substring(0, pos);
            String entryProp = name.substring(pos + 1);
            for (DynamicObject prop : properties) {
                if (prop.get("prop_name").equals(entry)) {
                    String dataSchema = prop.getString("data_schema");
                    DynamicObject dc = JsonSampleUtil.findMetaByDataSchema(meta, dataSchema);
                    return getProperty(dc, entryProp, property);
                }
            }
            // When no row matches the head segment, the head segment itself is returned, not null.
            return entry;
        }
    }

    /**
     * Only the blankness of field is tested here; the item's mapping_src_column and fixed_value
     * must both give null through D.s for a true result.
     */
    public static boolean hasNoMapping(DynamicObject item, String field) {
        if (D.s(field) == null) return true;
        return D.s(item.getString("mapping_src_column")) == null && D.s(item.getString("fixed_value")) == null;
    }

    /**
     * filed must not be null, because equals is called on it.
     */
    public static boolean isInput(String filed) {
        for (String s : inputList) {
            if (filed.equals(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUERY, SQL_EXECUTE_R and EXECUTE produce a sample from metadata; every other operation
     * gets a fixed id/type template. With no configured outputs, EXECUTE keeps "{\n}" and the
     * other two print the whole schema sample. With outputs, the sample is limited to the
     * configured fields.
     */
    public static String getOutputJsonExample(DynamicObject api, DynamicObject meta) {
        String jsonStr = "{\n}";
        DynamicObjectCollection outputs = api.getDynamicObjectCollection("outputs");
        String operation = api.getString("operation");
        if ("QUERY".equals(operation) || "SQL_EXECUTE_R".equals(operation) || "EXECUTE".equals(operation)) {
            if (outputs.isEmpty()) {
                if(!"EXECUTE".equals(operation)) {
                    jsonStr = JsonSampleUtil.toJsonString(meta.getLong("id")).replace("\t" , "    ");
                }
            } else {
                Map<String, Object> requires = new HashMap<>();
                // Fills requires with the configured output fields, read through output_data_type
                // and output_field.
                MetaApiDocBuilder.existInputsOrOutputs(outputs, requires, "output_data_type", "output_field");
                Object outData;
                if ("EXECUTE".equals(operation)) {
                    JSONObject data = JsonSampleUtil.toJSONObjectResult(meta.getLong("id"), requires);
                    // Keys already in the sample keep their values; only required keys the sample
                    // lacks are added, with their requires value.
                    requires.forEach((k, v) -> {
                        if (!data.containsKey(k)) {
                            data.put(k, v);
                        }
                    });
                    outData = data;
                } else {
                    JSONObject data = JsonSampleUtil.toJSONObject(meta.getLong("id"), requires);
                    requires.forEach((k, v) -> {
                        if (!data.containsKey(k)) {
                            data.put(k, v);
                        }
                    });
                    outData = data;
                }
                // WriteMapNullValue keeps null-valued keys in the output, and tabs become four
                // spaces to match the indentation of the other branch.
                jsonStr = JSON.toJSONString(outData, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue).replace("\t", "    ");
            }
        } else {
            jsonStr = "{\n" +
                    "    \"id\": null,\n" +
                    "    \"type\": \"\"\n" +
                    "}";
        }
        return jsonStr;
    }

    public static boolean isEnum(String type) {
        return type != null && "ENUM".equals(type);
    }

    /**
     * Prefix match, so any type beginning with REF counts; null gives false.
     */
    public static boolean isRef(String type) {
        return type != null && type.startsWith("REF");
    }


    /**
     * One entry per relation_mapping row, in row order; duplicate and null aliases are kept.
     */
    public static List<String> getAlias(DynamicObject schema) {
        List<String> alias = new ArrayList<>(2);
        DynamicObjectCollection entry = schema.getDynamicObjectCollection("relation_mapping");
        for (DynamicObject it: entry) {
            alias.add(it.getString("relation_alias"));
        }
        return alias;
    }

    /**
     * Uses the first row whose relation_alias equals alias and loads its data_table as an
     * isc_metadata_schema record. A null alias or no match returns null.
     */
    public static DynamicObject getMetaByAlias(DynamicObject schema, String alias) {
        if (alias == null) return null;
        DynamicObjectCollection entry = schema.getDynamicObjectCollection("relation_mapping");
        for (DynamicObject it: entry) {
            if (alias.equals(it.getString("relation_alias"))) {
                return BusinessDataServiceHelper.loadSingle(it.getDynamicObject("data_table").getPkValue(), "isc_metadata_schema");
            }
        }
        return null;
    }

    /**
     * Case-sensitive lookup of a localized label by resource key: "int" and "integer" share a
     * label, while "Int" falls to default and is returned unchanged. A null type throws
     * NullPointerException at the switch.
     */
    public static String translateType(String type) {
        switch (type) {
            case "int":
            case "integer":
                return ResManager.loadKDString("整数", "ApiToXmlUtil_1", "isc-iscb-platform-core");
            case "double":
                return ResManager.loadKDString("浮点数", "ApiToXmlUtil_3", "isc-iscb-platform-core");
            case "string":
            case "List(nclob)":
            case "nclob":
                return ResManager.loadKDString("字符串", "ApiToXmlUtil_0", "isc-iscb-platform-core");
            case "boolean":
                return ResManager.loadKDString("是/否", "ApiToXmlUtil_6", "isc-iscb-platform-core");
            case "long":
                return ResManager.loadKDString("长整数", "ApiToXmlUtil_5", "isc-iscb-platform-core");
            case "datetime":
                return ResManager.loadKDString("日期/时间", "ApiToXmlUtil_4", "isc-iscb-platform-core");
            case "decimal":
                return ResManager.loadKDString("小数", "ApiToXmlUtil_2", "isc-iscb-platform-core");
            case "STRUCT":
            case "variant":
                return ResManager.loadKDString("结构", "ApiToXmlUtil_8", "isc-iscb-platform-core");
            case "List(variant)":
                return ResManager.loadKDString("列表", "ApiToXmlUtil_9", "isc-iscb-platform-core");
            case "ENUM":
                return ResManager.loadKDString("枚举", "ApiToXmlUtil_7", "isc-iscb-platform-core");
            case "ARRAY":
                return ResManager.loadKDString("数组", "ApiToXmlUtil_11", "isc-iscb-platform-core");
            case "ENTRIES":
                return ResManager.loadKDString("分录", "ApiToXmlUtil_10", "isc-iscb-platform-core");
            default:
                return type;
        }
    }

    /**
     * Each call returns a new mutable map holding only id=1.
     */
    public static Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<>(1);
        map.put("id", 1);
        return map;
    }

    /**
     * Substring match, so both "variant" and "List(variant)" count.
     */
    public static boolean isVariant(String dataType) {
        return dataType != null && dataType.contains("variant");
    }

    /**
     * Tree connector for one row: the root (deep 0) gets none, each sibling before the last gets
     * "├ ", and the last gets "└ ". For example, len 3 and index 2 gives "└ ".
     */
    public static String getTabChar(int deep, int index, int len) {
        if (deep == 0) {
            return "";
        } else {
            if (index < len - 1) {
                return "├ ";
            }
            return "└ ";
        }
    }

    /**
     * Appends deep-1 full-width spaces, so deep 3 gives two and any deep of 1 or less gives "".
     */
    public static String getPrefix(int deep) {
        StringBuilder s = new StringBuilder();
        while (deep > 1) {
            s.append('　');
            deep--;
        }
        return s.toString();
    }

    /**
     * 获取import/export入参请求入参
     */
    public static Map<String, Object> existPuts(DynamicObject meta, String field, List<DynamicObject> items) {
        // Top-level result: plain fields map to 1, and entry or ref parents map to nested maps.
        Map<String, Object> requires = new HashMap<>(8);
        // 分录，结构类型的入参
        Map<String, Set<String>> nodeMap = new HashMap<>(32);
        // Each item's value in the given column must be non-null. A name without a dot becomes a
        // top-level leaf.
        for (DynamicObject it: items) {
            String inputField = it.getString(field);
            if (!inputField.contains(".")) {
                requires.put(inputField, 1);
                continue;
            }
            // The parent path is everything before the last dot, e.g. "entry.sub.qty" gives
            // "entry.sub".
            String key = inputField.substring(0, inputField.lastIndexOf('.'));
            if (meta != null) {
                String type = getProperty(meta, key, "data_type");
                // A dotted field whose parent is neither entries nor ref stays one flat key, dots
                // included, e.g. "a.b" → 1. Without meta, every dotted field is grouped instead.
                if(!isEntries(type) && !isRef(type)) {
                    requires.put(inputField, 1);
                } else {
                    setNodeMap(nodeMap, inputField);
                }
            } else {
                setNodeMap(nodeMap, inputField);
            }
        }
        // Each key returned for the null parent becomes a top-level entry, and getNode builds its
        // nested value from that key's child map.
        Map<String, Set<String>> firstEntitySet = MetaApiDocBuilder.getEntityChild(null, nodeMap);
        for (Map.Entry<String, Set<String>> entry : firstEntitySet.entrySet()) {
            Map<String, Set<String>> childMap = MetaApiDocBuilder.getEntityChild(entry.getKey(), nodeMap);
            Map<String, Object> value = MetaApiDocBuilder.getNode(entry.getKey(), childMap, nodeMap);
            // Leaf names from the set are added as 1 only where getNode has not already placed a
            // key of the same name, so nested nodes win.
            value.putAll(entry.getValue().stream().filter(it -> !value.containsKey(it)).collect(Collectors.toMap(it -> it, it -> 1)));
            requires.put(entry.getKey(), value);
        }
        return requires;
    }

    /**
     * Splits at the last dot and adds the leaf to its parent's set, so "e.qty" and "e.price" give
     * {"e": {"qty", "price"}}; a repeated leaf is stored once.
     */
    private static void setNodeMap(Map<String, Set<String>> nodeMap, String inputField) {
        String key = inputField.substring(0, inputField.lastIndexOf('.'));
        String value = inputField.substring(inputField.lastIndexOf('.') + 1);
        Set<String> vSet = nodeMap.get(key);
        if (vSet == null) vSet = new HashSet<>();
        vSet.add(value);
        nodeMap.put(key, vSet);
    }
}
