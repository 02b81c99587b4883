/*
 * Loads metadata schemas from isc_metadata_schema and turns their property rows into DataType
 * objects. findMetaSchema finds a schema by entity code and data source. For the two attachment
 * entities with no stored schema, it syncs one first. getProperties maps each property name to the
 * type getDataType picks, and getLongestEntryProperty walks a dotted path through nested
 * EntryCollectionType properties.
 */
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class Util {

    /**
     * 根据“源端ID”和实体编码找isc_metadata_schema对象，按创建时间升序排序，返回第一个值
     */
    public static DynamicObject findMetaSchema(long dataSourceId, String entityNumber) {
        // The data source ID is matched against the group field. Only ids are loaded, ordered by
        // createtime, and then the full object is loaded for the first match.
        QFilter filter = new QFilter("number", "=", entityNumber).and(new QFilter("group", "=", Long.valueOf(dataSourceId)));
        DynamicObject[] meta = BusinessDataServiceHelper.load("isc_metadata_schema", "id", new QFilter[] {filter}, "createtime");
        if (meta.length >= 1)
            return BusinessDataServiceHelper.loadSingle(meta[0].getPkValue(), "isc_metadata_schema");
        
        // 在metadata_schema中找不到附件元数据
        if("bos_attachment".equals(entityNumber) || "bd_attachment".equals(entityNumber))
            return syncAttachment(dataSourceId, entityNumber);
        
        throw new IscBizException(String.format(ResManager.loadKDString("编码是（%s）的元数据未找到。", "Util_26", "isc-iscb-platform-core",new Object[0] ), entityNumber));
    }
    
    private static DynamicObject syncAttachment(long dataSourceId, String entity) {
        // 同步附件元数据并存入DB
        DynamicObject ds = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataSourceId), "isc_data_source");
        DynamicObject link = BusinessDataServiceHelper.loadSingle("isc_database_link", "database_type", new QFilter[] {
             new QFilter("id", "=", Long.valueOf(ds.getLong("dblink_id")))    
        });
        String type = D.s(link.get("database_type"));
        // Only database links of type ierp or self can be synced from; any other type gives the
        // same not-found error as findMetaSchema.
        if(!"ierp".equals(type) && !"self".equals(type)) {
            throw new IscBizException(String.format(ResManager.loadKDString("编码是（%s）的元数据未找到。", "Util_26", "isc-iscb-platform-core",new Object[0] ), entity));
        }
        
        // The one-entry map exists only to hand syncMetaBasic a Map.Entry of the entity and
        // MetaType.ENTITY.
        Map<String, MetaType> metas = new HashMap<String, MetaType>(2);
        metas.put(entity, MetaType.ENTITY);
        
        Object id = MetaSchemaUtil.syncMetaBasic(ds, metas.entrySet().iterator().next());
        // syncMetaBasic returns the ID that both syncMetaSchema and the final load need, so these
        // calls must run in this order.
        MetaSchemaUtil.syncMetaSchema(id);
        return BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
    }

    /**
     * 
     * @param schema 表isc_metadata_schema中符合条件的一条数据
     * @return 属性名到数据类型的映射，表体属性为EntryCollectionType
     */
    public static Map<String, DataType> getProperties(DynamicObject schema) {
        // A LinkedHashMap keeps the row order of prop_entryentity; a repeated prop_name replaces
        // the earlier type but keeps its first position.
        Map<String, DataType> properties = new LinkedHashMap<String, DataType>();
        DynamicObjectCollection prop_entryentity = (DynamicObjectCollection) schema.get("prop_entryentity");

        for (DynamicObject p : prop_entryentity) { // 逐个取属性定义
            DataType dt = getDataType(schema, p);
            String name = p.getString("prop_name");
            properties.put(name, dt);
        }
        
        return properties;
    }
    
    public static String getLongestEntryProperty(Map<String, DataType> properties, String propName) {
        if (properties == null || propName == null)
            return null;
        // Example: if "entries" is an entry type and "sub" is an entry type inside it,
        // "entries.sub.qty" gives "entries.sub". The walk stops at the first segment that is not
        // an entry collection.
        String[] path = propName.split("\\.");
        // A name with no dot has no entry prefix, so the result is null.
        if (path.length <= 1)
            return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.length; i++) {
            String name = path[i];
            DataType type = properties.get(name);
            if (type instanceof EntryCollectionType) {
                if (i > 0)
                    sb.append('.');
                sb.append(name);
                properties = ((EntryCollectionType) type).getProperties();
            } else
                break;
        }
        return D.s(sb);
    }

    private static DataType getDataType(DynamicObject schema, DynamicObject p) {
        String data_type = D.s(p.get("data_type"));
        // REF, ml_string, ml_string_k3c and ENTRIES must match exactly, map-like codes match in
        // any case, and any other or missing code falls back to SimpleValueType.
        if ("REF".equals(data_type))
            return ObjectRefType.INS;
        if ("ml_string".equals(data_type))
            return MultiLangStringType.INS;
        if ("ml_string_k3c".equals(data_type))
            return MultiLangStringK3CType.INS;
        if ("ENTRIES".equals(data_type)) {
            // Each entry property gets its own EntryCollectionType, built from the schema's
            // group_id and the row's data_schema, instead of a shared instance.
            return new EntryCollectionType(schema.getLong("group_id"), p.getString("data_schema"));
        }
        if (isMapType(data_type))
            return MapValueType.INS;
        return SimpleValueType.INS;
    }

    private static boolean isMapType(String data_type) { // 判断对象是否为Map类型，属性为Struct、Map、Meta类型
        return "struct".equalsIgnoreCase(data_type) || "map".equalsIgnoreCase(data_type) || "meta".equalsIgnoreCase(data_type);
    }

}
