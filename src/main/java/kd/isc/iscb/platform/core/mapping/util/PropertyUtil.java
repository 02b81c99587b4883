/*
 * Loads field metadata for integration object schemas and offers helpers around it.
 * initPropertyMap loads a schema record and turns each non-attachment field row into a
 * PropertyModel. findNumberFieldName picks the code field of a referenced schema, getMetaByNumber
 * resolves a schema by data source and number or throws, and getDescription formats a field
 * summary from a map. PropertyModel calls back into isAttachField, findNumberFieldName and
 * getMetaByNumber while it is constructed, so loading one schema can set off further lookups for
 * each reference and entry field.
 */
package kd.isc.iscb.platform.core.mapping.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class PropertyUtil {
    private static final String BD_ATTACHMENT = "bd_attachment";
    private static final String BOS_ATTACHMENT = "bos_attachment";
    private static final String ISC_METADATA_SCHEMA = "isc_metadata_schema";
    private static final String PROP_ENTRYENTITY = "prop_entryentity";
    /**
     * List order is priority: the first candidate present wins. A schema holding both "billno" and
     * "number" yields "number".
     */
    private static final List<String> NUMBER_FIELDS = Arrays.asList("number", "billno", "fnumber", "fbillno", "code", "fcode");


    /**
     * 初始化标准字段信息
     * 
     * @param schemaId ：标准模型id
     * @param namePrefix ：字段技术名称前缀
     * @param labelPrefix ：字段标签前缀
     */
    public static Map<String, PropertyModel> initPropertyMap(long schemaId, String namePrefix, String labelPrefix) {
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(ISC_METADATA_SCHEMA);
        DynamicObject srcSchema = BusinessDataServiceHelper.loadSingle(schemaId, entityType);
        DynamicObjectCollection props = srcSchema.getDynamicObjectCollection(PropertyUtil.PROP_ENTRYENTITY);
        // Keeps row order. Entries are keyed by getName, so a later field with the same name
        // replaces an earlier one. Every field receives the schema's group_id and type.
        Map<String, PropertyModel> propModels = new LinkedHashMap<>(props.size());
        for (DynamicObject prop : props) {
            if (isAttachField(prop)) {
                continue;
            }
            PropertyModel propertyModel = new PropertyModel(namePrefix, labelPrefix, 
                    srcSchema.getLong("group_id"), srcSchema.getString("type"), prop);
            propModels.put(propertyModel.getName(), propertyModel);
        }
        return propModels;
    }
    
    public static boolean isAttachField(DynamicObject prop) {
        // "$FILE_LIST" is compared ignoring case, while data_schema must match exactly.
        return "$FILE_LIST".equalsIgnoreCase(prop.getString("prop_name")) ||
               BD_ATTACHMENT.equals(prop.getString("data_schema")) || 
               BOS_ATTACHMENT.equals(prop.getString("data_schema"));
    }

    /**
     * 查找标准模型编码字段名称
     * 
     * @param groupId ：数据源id
     * @param metaSchemaNumber ：标准模型编码
     * @return 编码字段名称
     */
    public static String findNumberFieldName(long groupId, String metaSchemaNumber) {
        // Returns null when no schema matches or none of the candidates exist; PropertyModel then
        // leaves the name unchanged.
        QFilter filter = new QFilter("group", "=", groupId).and("number", "=", metaSchemaNumber);
        DynamicObject obj = MetaDataSchema.getOneByFilter(filter);
        if (obj != null) {
            Set<String> propSet = constructPropNameSet(obj); 
            for (String numberField : NUMBER_FIELDS) {
                if (propSet.contains(numberField)) {
                    return numberField;
                }
            }
        }
        
        return null;
    }

    private static Set<String> constructPropNameSet(DynamicObject obj) {
        DynamicObjectCollection entries = obj.getDynamicObjectCollection(PROP_ENTRYENTITY);
        Set<String> propSet = new HashSet<>();
        for (DynamicObject entry : entries) {
            // Lowercasing with Locale.ENGLISH lets "FNumber" match "fnumber" whatever the default
            // locale is.
            propSet.add(entry.getString("prop_name").toLowerCase(Locale.ENGLISH));
        }
        return propSet;
    }

    /**
     * 获取字段描述
     */
    public static String getDescription(Map<?, ?> map) {
        StringBuilder sb = new StringBuilder();
        // StringBuilder.append on an absent key writes "null".
        sb.append(map.get("full_name")).append(" - ").append(map.get("data_type"));
        // Primary key takes precedence over required, as in PropertyModel's description.
        if (D.x(map.get("is_primary_key"))) {
            sb.append(ResManager.loadKDString(" - 主键", "PropertyUtil_0", "isc-iscb-platform-core", new Object[0]));
        } else if (D.x(map.get("required"))) {
            sb.append(ResManager.loadKDString(" - 必填", "PropertyUtil_1", "isc-iscb-platform-core", new Object[0]));
        }
        return sb.toString();
    }
    
    public static long getMetaIdByNumber(long groupId, String number) {
        DynamicObject obj = getMetaByNumber(groupId, number);
        return obj.getLong("id");
    }
    
    public static DynamicObject getMetaByNumber(long groupId, String number) {
        QFilter filter = new QFilter("group", "=", groupId).and("number", "=", number);
        DynamicObject obj = MetaDataSchema.getOneByFilter(filter);
        if (obj != null) {
            return obj;
        }
        // The message names the data source through getDescByDsId and the missing number.
        throw new IscBizException(String.format(ResManager.loadKDString("数据源【%1$s】中找不到编码为%2$s的集成对象", "PropertyUtil_5", "isc-iscb-platform-core", new Object[0]), getDescByDsId(groupId), number));
    }

    private static String getDescByDsId(long groupId) {
        DataSource dataSource = DataSource.get(groupId);
        if (dataSource != null) {
            DynamicObject config = dataSource.getConfig();
            // Formats the data source as its name followed by its number in full-width
            // parentheses.
            return config.getString("name") + '（' + config.getString("number") + '）';
        }
        // An unknown data source gives an empty description, so the error message is still built.
        return "";
    }

}
