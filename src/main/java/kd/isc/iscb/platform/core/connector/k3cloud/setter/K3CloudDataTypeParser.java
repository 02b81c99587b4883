/*
 * Picks the K3CloudSetter that writes one field of a K3 Cloud record from the field's type string,
 * which is the first element of the field's list in dataTypeMap. Setters for references, entries
 * and sub-head entities also get the context and metadata, because they read more from the map;
 * the scalar setters take no arguments. Any type name that no branch matches falls back to
 * K3CloudBaseSetter.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3CloudDataTypeParser {
    /**
     * These type names are matched exactly and case-sensitively to K3CloudF7Setter, so a lowercase
     * "ref" misses this set and ends in the fallback.
     */
    private static final Set<String> f7TypeSet = new HashSet<>(4);

    static{
        f7TypeSet.add("REF");
        f7TypeSet.add("BILLTYPE");
        f7TypeSet.add("UNIT");
        f7TypeSet.add("LOT");
    }

    public static  K3CloudSetter getSetter(K3CloudProxyContext ctx, Map<String,Object> data,Map<Object,List<Object>> dataTypeMap,Map<String,List<String>> judgeFields,String cloudDataKey,Boolean isInsert){
        String type = null;
        try {
            // A field missing from dataTypeMap, or one with an empty type list, fails here, and
            // the catch turns that failure into a business error naming the field.
            type = D.s(dataTypeMap.get(cloudDataKey).get(0));
        }catch (Exception e){
           throw new IscBizException(String.format(ResManager.loadKDString("星空系统集成对象没有找到字段：%s,请确认集成对象数据或业务的正确性:", "K3CloudDataTypeParser_4", "isc-iscb-platform-core", new Object[0]), cloudDataKey), e);
        }
        if (null != type) {
            // The checks run in this order: the case-sensitive MultiREF prefix first, so
            // "MultiREFxyz" never reaches a later test, then the F7 set, then the case-insensitive
            // names.
            if(type.startsWith("MultiREF")){
                return new K3CloudMultiREFSetter(ctx,data,dataTypeMap);
            }else if(f7TypeSet.contains(type)){
                return new K3CloudF7Setter(ctx,dataTypeMap);
            }else if(type.equalsIgnoreCase("ENTRIES")){
                return new K3CloudEntriesSetter(ctx,dataTypeMap,judgeFields,isInsert);
            }else if(type.equalsIgnoreCase("SubHeadEntity")){
                return new K3CloudSubHeadEntitySetter(ctx,dataTypeMap,judgeFields,isInsert);
            }else if(type.equalsIgnoreCase("ENUM")){
                return new K3CloudEnumSetter();
            }else if(type.equalsIgnoreCase("string")){
                return new K3CloudStringSetter();
            }else if(type.equalsIgnoreCase("ml_string_k3c")){
                return new K3CloudMLStringSetter();
            }else if(type.equalsIgnoreCase("integer")){
                return new K3CloudIntegerSetter();
            }else if(type.equalsIgnoreCase("boolean")){
                return new K3CloudBooleanSetter();
            }else if(type.equalsIgnoreCase("float")){
                return new K3CloudFloatSetter();
            } else if(type.equalsIgnoreCase("double")){
                return new K3CloudDoubleSetter();
            }else if(type.equalsIgnoreCase("datetime")){
                return new K3CloudDateTimeSetter();
            }else if(type.equalsIgnoreCase("decimal")){
                return new K3CloudDecimalSetter();
            }else if(type.equalsIgnoreCase("long")){
                return new K3CloudLongSetter();
            }else if(type.equalsIgnoreCase("date")){
                return new K3CloudDateSetter();
            }else{
              // Unrecognised names, including case variants of the F7 names, get the base setter
              // with the context and metadata.
              return new K3CloudBaseSetter(ctx,dataTypeMap);
            }
        }else{
             throw new IscBizException(String.format(ResManager.loadKDString("字段：%1$s 为：%2$s", "K3CloudDataTypeParser_5", "isc-iscb-platform-core", new Object[0]), cloudDataKey, type));
        }
    }

}
