/*
 * Writes a base-data reference field as a map holding only the referenced form's primary key. The
 * form name is the second element of the field's dataTypeMap entry, and its key field comes from
 * K3CloudBizAction. A plain value is used as the id directly. A map value is resolved to an id, if
 * needed by querying K3 Cloud's ExecuteBillQuery service with its remaining fields as equality
 * conditions.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

public class K3CloudF7Setter implements K3CloudSetter {

    private Map<Object, List<Object>> dataTypeMap;
    private K3CloudProxyContext ctx;

    public K3CloudF7Setter(K3CloudProxyContext ctx,Map<Object, List<Object>> dataTypeMap){
        this.dataTypeMap =dataTypeMap;
        this.ctx = ctx;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap,Map.Entry<String, Object> cloudDataMap) {
        Map<String,Object> cloumMap = new HashMap<>(16);
        String cloudDataMapKey = cloudDataMap.getKey();
        Object cloudDataMapValue = cloudDataMap.getValue();
        String entity = D.s(dataTypeMap.get(cloudDataMapKey).get(1));
        String fieldKey = K3CloudBizAction.getPrimaryKeyBySchema(ctx,entity);
        if(cloudDataMapValue instanceof Map){
            setRefFromMap(modelDataMap, cloumMap, cloudDataMapKey, (Map) cloudDataMapValue, entity, fieldKey);
        }else{
            // cloumMap is stored before it is filled; the same instance is referenced, so the
            // later put is still seen through modelDataMap.
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, cloudDataMapValue);
        }

    }

    private void setRefFromMap(Map<String, Object> modelDataMap, Map<String, Object> cloumMap, String cloudDataMapKey,
                               Map<String, Object> cloudDataMapValue, String entity, String fieldKey) {
        // A map whose values are all null or empty strings, including an empty map, sets the field
        // to null.
        if(isEmpty(cloudDataMapValue)){
            modelDataMap.put(cloudDataMapKey, null);
        }else{
            // 创建一个新的 map, 因为后面要 remove 这个 ID
            Map<String, Object> data = new HashMap<>(cloudDataMapValue);
            // 如果已经设置好了ID, 则直接使用ID; 否则根据查询条件查询.
            Object fieldValue = data.remove(fieldKey);
            Object defaultValue = data.remove("$default");
            // The order of preference is a non-empty explicit id, then a lookup by the other
            // fields, then $default; if none applies, the field is left out of modelDataMap.
            if(!ObjectUtils.isEmpty(fieldValue)){
                modelDataMap.put(cloudDataMapKey, cloumMap);
                cloumMap.put(fieldKey, fieldValue);
            }else if(!data.isEmpty()){
                Object id = queryIdByData(entity, data, fieldKey);
                modelDataMap.put(cloudDataMapKey, cloumMap);
                cloumMap.put(fieldKey, id);
            }else if(!ObjectUtils.isEmpty(defaultValue)){
                modelDataMap.put(cloudDataMapKey, cloumMap);
                cloumMap.put(fieldKey, defaultValue);
            }
        }
    }

    private boolean isEmpty(Map<String, Object> cloudDataMapValue) {
        // 所有值都为 null 或空串时为真
        boolean b = true;
        for (Object value : cloudDataMapValue.values()) {
            if(value!=null&&!"".equals(value)) {
                b = false;
                break;
            }
        }
        return b;
    }

    private Object queryIdByData(String entity, Map<String, Object> data, String fieldKey) {
        String url = ctx.getRemoteURL()
                + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        Map<String,Object> param = new HashMap<>(3);
        param.put("FormId", entity);
        param.put("FieldKeys", fieldKey);
        param.put("FilterString", getFilter(data));
        List<Object> params = Collections.singletonList(param);
        // The request carries the session cookie cached for this connection's config, and
        // CheckResult validates the response before it is used.
        List<List<Object>> obj = (List) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
        CheckResult checkResult = new CheckResult(ctx,params,url);
        obj = (List<List<Object>>) checkResult.check(obj);
        // No match throws; with several matches, the first column of the first row, which is the
        // key field, is taken.
        if (ObjectUtils.isEmpty(obj)) {
            throw new IscBizException(String.format(ResManager.loadKDString("基础资料： (%1$s) 中不存在条件为 (%2$s) 的数据", "K3CloudF7Setter_3", "isc-iscb-platform-core", new Object[0]), entity, data));
        }
        return obj.get(0).get(0);
    }

    private Object getFilter(Map<String, Object> data) {
        StringBuilder stringBuilder = new StringBuilder();
        for(Map.Entry<String,Object> m : data.entrySet()){
            stringBuilder.append(m.getKey()).append(" = ").append('\'')
                    .append(quoteValue(K3CloudBizAction.getFieldValue(ctx,m.getValue()))).append('\'').append(" and ");
        }
        // Each condition ends in " and ", and the last five characters are cut off, so data must
        // be non-empty, which the caller ensures. {FNumber: 001} gives FNumber = '001' when
        // getFieldValue leaves the value as is.
        return stringBuilder.substring(0, stringBuilder.length() - 5);
    }

    /**
     * Doubles single quotes so a value cannot close its literal early.
     */
    private static String quoteValue(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
