/*
 * Writes an entry (child table) field into the model data sent to K3 Cloud, taking a map value as
 * one row and a list as several. Each row first has its entry primary key settled and is then
 * converted by K3CloudBizAction.getModelData with the entry's own metadata. On insert the row's
 * key is dropped. On update the row is looked up remotely by its candidate key fields plus the
 * parent's primary key, and the id found is written back into the row. checkOperationType stores
 * the entry metadata in a field that getFilter later reads, so every row must pass through it
 * first.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudQueryBillObject;
import kd.isc.iscb.platform.core.connector.k3cloud.QueryCloudData;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3CloudEntriesSetter implements K3CloudSetter {
    private Map<Object, List<Object>> dataTypeMap;
    private Boolean isInsert;
    private K3CloudProxyContext ctx;
    private Map<String,List<String>> judgeFields;
    /**
     * Holds the metadata of the entry being processed; checkOperationType sets it and getFilter
     * reads it to find field types.
     */
    private Map<Object, List<Object>> entryMetaDate;

   public K3CloudEntriesSetter(K3CloudProxyContext ctx,Map<Object,List<Object>> dataTypeMap,Map<String,List<String>> judgeFields,Boolean isInsert){
        this.dataTypeMap = dataTypeMap;
        this.isInsert = isInsert;
        this.ctx =ctx;
        this.judgeFields = judgeFields;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        String key = cloudDataMap.getKey();
        Object value = cloudDataMap.getValue();
        if(value instanceof Map){
            getEntryFromMap(modelDataMap,key,(Map)value);
        }else if(value instanceof List){
            getEntryFromList(modelDataMap,key,value);
        }else{
            modelDataMap.put(key,value);
        }
    }

   private void getEntryFromList(Map<String,Object> modelDataMap,String key,Object value){
       // A single list is shared by the rows of this call, and buildEntryData stores it under the
       // key each time, so converted rows build up in it; an element holding "Key" or "Value"
       // makes the raw list be stored instead.
       List<Map<String,Object>> entryList = new ArrayList<>(((List)value).size());
       for (Map<String,Object> m : (List<Map<String,Object>>)value){
           if(m.containsKey("Key")||m.containsKey("Value")){
                modelDataMap.put(key,value);
           }else{
               buildEntryData(modelDataMap, key, entryList, m);
           }
       }
   }

   private void getEntryFromMap(Map<String,Object> modelDataMap,String key,Map<String,Object> value){
       List<Map<String,Object>> entryList = new ArrayList<>(value.size());
       buildEntryData(modelDataMap, key, entryList, value);
    }

    private void buildEntryData(Map<String, Object> modelDataMap, String key, List<Map<String, Object>> entryList, Map<String, Object> value) {
        // This must run before conversion, because it removes or replaces the row's primary key in
        // value.
        checkOperationType(modelDataMap,key,value);
        Map<String,Object> entryEntityCloum = new LinkedHashMap<>(16);
        modelDataMap.put(key,entryList);
        Map<Object,List<Object>> entityEntryMetaDataToMap = K3CloudBizAction.getEntryMetaDate(ctx,dataTypeMap.get(key).get(1));
        entryList.add(K3CloudBizAction.getModelData(ctx,entityEntryMetaDataToMap,value,judgeFields,entryEntityCloum,null,isInsert));
    }

    private void checkOperationType(Map<String, Object> modelDataMap, String entryKey, Map<String, Object> entryValue) {
        List<String> judgeField = judgeFields.get(entryKey);
        // An entry with no candidate key fields is rejected even on insert, where they play no
        // part in a lookup.
        if(null == judgeField||judgeField.size()<1){
            throw new IscBizException(String.format(ResManager.loadKDString("分录（%s）未设置候选键!", "K3CloudEntriesSetter_8", "isc-iscb-platform-core", new Object[0]), entryKey));
        }
        List<Object> entryType = dataTypeMap.get(entryKey);
        String schema = D.s(entryType.get(1));
        entryMetaDate = K3CloudBizAction.getEntryMetaDate(ctx,schema);
        String entryPk = D.s(entryValue.get("$pk"));
        // An explicit "$pk" in the row names the key field; otherwise the primary key from the
        // entry metadata is used.
        entryPk = entryPk==null?K3CloudBizAction.getPrimaryKey(entryMetaDate):entryPk;
        String entityFullName = K3CloudBizAction.getFullNameBySchema(ctx,schema);
        if(isInsert){
            //这里移除主键，不对其值进行设置
            entryValue.remove(entryPk);
        }else{
            checkEntryOperationType(modelDataMap,entryKey,entryValue,judgeField,entryPk,entityFullName);
        }
    }

    private void checkEntryOperationType(Map<String,Object> modelDataMap,String key, Map<String,Object> value, List<String> judgeField,String fieldKey,String entityFullName){
        String url = ctx.getRemoteURL()
                + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        // The parent key's value is read from modelDataMap, so on update the parent primary key
        // should already be set there; if it is absent, the filter holds the text null.
        String entityPK = K3CloudBizAction.getPrimaryKey(dataTypeMap);
        entryUpdate(key, value, judgeField, fieldKey, entityFullName, url, entityPK, modelDataMap.get(entityPK));
    }

    private void entryUpdate(String key, Map<String,Object> value, List<String> judgeField, String fieldKey, String entityFullName, String url, String entityPK, Object entityId) {
        Map<String, Object> filterMap = new HashMap<>(1);
        filterMap.put(entityPK, entityId);
        Object entryFilter = getFilter(value, judgeField,filterMap);
        Object entryFieldKeys = getFieldKeys(key, fieldKey);
        List<List<Object>> entryPks = new K3CloudQueryBillObject(ctx, entityFullName, url, entryFieldKeys, entryFilter).invoke();
        // No match leaves the row without a key, so it is sent as a new entry; exactly one match
        // fills in its id; more than one match is ambiguous and throws.
        int entrySize = entryPks.size();
        if (entrySize < 1) {
            value.remove(fieldKey);
        } else if (entrySize > 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录(%1$s)根据候选键条件：%2$s查出分录数据%3$s条", "K3CloudEntriesSetter_9", "isc-iscb-platform-core", new Object[0]), key,entryFilter, entrySize));
        } else {
            Object entryId = entryPks.get(0).get(0);
            value.put(fieldKey, entryId);
        }
    }

    /**
     * Builds the query field from the entry key and key field joined by an underscore, so FEntity
     * and FEntryID give FEntity_FEntryID; a null key field yields an empty string.
     */
    private StringBuilder getFieldKeys(String pk,String fieldKey){
        StringBuilder stringBuilder = new StringBuilder();
        if(null !=fieldKey){
            stringBuilder.append(pk).append('_').append(fieldKey);
        }
        return stringBuilder;
    }

    /**
     * Joins the candidate keys as key = 'value' with "and", then appends the parent filter. For
     * candidate key FNumber with value A'1 (left as is by getFilterByType) and parent FID 100, the
     * result is FNumber = 'A''1' and FID = '100'. A candidate key with no value in the row throws;
     * a key absent from the entry metadata gets a null field type.
     */
    private Object getFilter(Map<String,Object>entryMap,  List<String> judgeField,Map<String,Object>filterMap ) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = judgeField.size();
        for(int i=0;i<size;i++){
            String key = judgeField.get(i);
            Object entryValue = entryMap.get(key);
            if(null == entryValue){
                throw new IscBizException(String.format(ResManager.loadKDString("分录候选键 (%s) 未赋值", "K3CloudEntriesSetter_10", "isc-iscb-platform-core", new Object[0]), key));
            }
            List<Object> objects = entryMetaDate.get(key);
            Object fieldType =null ;
            if (objects != null) {
                fieldType = objects.get(0);
            }
            Object filterValue = QueryCloudData.getFilterByType(ctx,entryValue,fieldType);
            stringBuilder.append(key).append(" = ").append('\'').append(quoteValue(filterValue)).append('\'');
            if(i<size-1){
                stringBuilder.append(" and ");
            }
        }
        if(filterMap!=null){
            for (Map.Entry<String, Object> m :  filterMap.entrySet()){
                stringBuilder.append(" and ").append(m.getKey()).append(" = ").append('\'').append(quoteValue(m.getValue())).append('\'');
            }
        }

        return stringBuilder;
    }

    /**
     * Doubles single quotes so the value stays inside its quoted literal; null becomes the text
     * null.
     */
    private static String quoteValue(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

}
