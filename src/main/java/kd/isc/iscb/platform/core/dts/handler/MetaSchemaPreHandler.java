/*
 * Resolves an indirect reference from an imported metadata schema field to another schema in the
 * same data source. Only fields typed ENTRIES, STRUCT or ENUM that carry a data_schema number are
 * resolved. For these, the parent's group_id gives the data source, isc_metadata_schema rows with
 * that group and number are loaded, and filterLegalObject picks one. Every other field yields
 * null.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;

public class MetaSchemaPreHandler implements PreHandler {

    @Override
    public DynamicObject getIndirectRef(String parent, DynamicObject current) {
        String dataSchema = D.s(current.get("data_schema"));
        String dataType = D.s(current.getString("data_type"));
        if(dataSchema != null &&("ENTRIES".equals(dataType) || "STRUCT".equals(dataType) || "ENUM".equals(dataType))){
            // The parent string is split on commas, with element 0 used as the entity name and
            // element 1 as the primary key, e.g. "A,42" loads key 42 from entity A. A parent
            // string without a comma throws here.
            String[] split = parent.split(",");
            DynamicObject parentObject = BusinessDataServiceHelper.loadSingle(split[1], split[0], "group_id");
            long dataSourceId = D.l(parentObject.get("group_id"));
            QFilter qFilter = new QFilter("group", "=", dataSourceId)
                    .and("number", "=", dataSchema);
            // The keys of this map are compared against computed hash ids in filterLegalObject.
            Map<Object, DynamicObject> refObjectMap = BusinessDataServiceHelper.loadFromCache("isc_metadata_schema", new QFilter[]{qFilter});
            return filterLegalObject(refObjectMap,dataType,dataSourceId);
        }
        return null;
    }

    /**
     *  <p>集合有两个及以上数据时，取主键与按类型、数据源和全名计算出的哈希ID一致的对象</p>
     *  <p>集合有一个数据的情况，取单个对象即可</p>
     *  <p>集合没有数据的情况，当做没有值处理</p>
     */
    private DynamicObject filterLegalObject(Map<Object, DynamicObject> refObjectMap,String dataType,long dataSourceId){

        if(refObjectMap.size() > 1){
            for (Map.Entry<Object, DynamicObject> entry : refObjectMap.entrySet()) {
                DynamicObject refObject = entry.getValue();
                // MetaType.valueOf throws if the stored type string names no constant, so one bad
                // row aborts the lookup instead of being skipped.
                long legalId = MetaSchemaUtil.getHashId(MetaType.valueOf(refObject.getString("type")), dataSourceId, refObject.getString("full_name"));
                if(legalId == D.l(entry.getKey())){
                    return refObject;
                }
            }
            return null;
        }else if(refObjectMap.size() == 1){
            DynamicObject meta =null;
            // The map holds exactly one entry here, so the loop simply picks it up.
            for (Map.Entry<Object, DynamicObject> entry : refObjectMap.entrySet()) {
                meta = entry.getValue();
            }
            return meta;
        }
        return null;
    }

}
