/*
 * Resolves one enum definition from a K3 Cloud server into a map with full_name, name, type,
 * title, table_name and consts keys. getEnumInfo picks a path from the dot-separated name. A
 * single id queries BOS_EnumBill rows directly through ExecuteBillQuery, and getEnum/getEnumConsts
 * shape them. A form.entry.field name first fetches the form's business info, then finds the entry
 * and field. It builds consts from the field's Extends, or falls back to the BOS_EnumBill query
 * through the field's EnumObjectId. Each request reuses the cookie cached for the context's
 * config.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class EnumInfo {

    /**
     * @param name
     *            枚举类的全名称name字段<br/>
     *            格式为 表单.分录.字段，或直接为枚举ID
     */
    public static Map<String , Object> getEnumInfo(K3CloudProxyContext ctx , String name) {
        // The dot is escaped because split takes a regex. "A" gives one part, "A.B" gives two and
        // "A.B.C.D" gives four; with four parts only the first three are used.
        String[] split = name.split("\\.");
		Map<String, Object> enumInfo = null;
        if (split.length == 2) {
            // Exactly two parts can be neither a bare enum id nor form.entry.field, so the name is
            // rejected instead of being guessed at.
            throw new IscBizException(String.format(
                    ResManager.loadKDString("%1$s可能是非法的星空企业版枚举类集成对象全名，请检查。", "EnumInfo_0", "isc-iscb-platform-core", new Object[0]),
                    name));
        } else if (split.length < 2) {
            enumInfo = getEnumByEnumId(ctx , name);
        } else {
            enumInfo = getEnumByEntityId(ctx , split[0] , split[1] , split[2]);
        }
        return enumInfo;
    }

    /**
     * @param enumId
     *            来自引用类型的字段的EnumObjectId
     */
    private static Map<String , Object> getEnumByEnumId(K3CloudProxyContext ctx , Object enumId) {
        // The service name is appended directly to the remote URL with no separator, so that URL
        // must already end where the path continues.
        String url = ctx.getRemoteURL()
                + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        // The column order here fixes the row layout read later: index 0 is fid, 1 is fname, 2 is
        // fvalue and 3 is FCaption.
        String fiedValue = "fid, fname, fvalue, FCaption";
        // 单引号转义，避免拼接过滤条件时被注入
        String filterValue = "fid = '" + String.valueOf(enumId).replace("'", "''") + "'";
        Map<String , Object> param = new HashMap<>(3);
        param.put("FormId" , "BOS_EnumBill");
        param.put("FieldKeys" , fiedValue);
        param.put("FilterString" , filterValue);
        List<Map<String , Object>> params = Collections.singletonList(param);

        // The result is cast to rows of columns without a check. A failure in the HTTP call itself
        // is thrown before the try below and is not wrapped with the query details.
        List<List<Object>> result = (List<List<Object>>)NetUtil
                .asyncHttpInvoke(url , K3CloudUtil.getRequestParams(params) , CookieCache.get(ctx.getConfig()));
        try {
            return getEnum(result);
        } catch (Exception e) {
            // The message carries the request parameters as JSON and the raw server result, so a
            // malformed reply can be diagnosed from the exception alone.
            throw new IscBizException(String.format(
                    ResManager.loadKDString("查询星空企业版枚举类元数据出错,参数为【%1$s】,原始返回结果为【%2$s】。错误：%3$s",
                            "EnumInfo_1", "isc-iscb-platform-core", new Object[0]),
                    Json.toString(param) , result , StringUtil.getCascadeMessage(e)));
        }
    }

    /**
     * 例如 ：
     * [[003ae0d9-a172-494a-8440-ca158b3f662a, 付款方式, 03, 资金业务], [003ae0d9-a172-494a-8440-ca158b3f662a, 付款方式, 02,
     * 成本业务], [003ae0d9-a172-494a-8440-ca158b3f662a, 付款方式, 01, 销售业务], [003ae0d9-a172-494a-8440-ca158b3f662a,
     * 付款方式, 05, 研发业务], [003ae0d9-a172-494a-8440-ca158b3f662a, 付款方式, 04, 生产业务]]
     * 
     * @param result
     */
    public static Map<String , Object> getEnum(List<List<Object>> result) {
        // [[f99a7c45-3dcc-420b-8ec6-c27d9b08a221, SJR, A, 董事代码],
        // [f99a7c45-3dcc-420b-8ec6-c27d9b08a221, SJR, B, B形股代码],
        // [f99a7c45-3dcc-420b-8ec6-c27d9b08a221, SJR, H, H形股代码],
        // [f99a7c45-3dcc-420b-8ec6-c27d9b08a221, SJR, S, S形股代码],
        // [f99a7c45-3dcc-420b-8ec6-c27d9b08a221, SJR, X, X形股代码]]
        Map<String , Object> enumMap = new HashMap<>(result.size());
        // An empty result means the id matched no enum, and this is reported as an error rather
        // than as an empty map.
        if (result.size() < 1) {
            throw new IscBizException("EnumList is null");
        }
        List<Object> enumlis = result.get(0);
        // The fid and fname of the first row stand for the whole enum, since every row returned
        // for one fid filter shares them.
        enumMap.put("full_name" , enumlis.get(0));
        enumMap.put("name" , enumlis.get(0));
        enumMap.put("type" , "ENUM");
        enumMap.put("title" , enumlis.get(1));
        enumMap.put("table_name" , null);
        enumMap.put("consts" , getEnumConsts(result));
        return enumMap;
    }

    /**
     * Turns each query row into a constant, with a 1-based index in row order, name from the value
     * column (index 2) and label from the caption column (index 3). A row therefore needs at least
     * four columns.
     */
    private static List<Map<String , Object>> getEnumConsts(List<List<Object>> result) {
        List<Map<String , Object>> mapList = new ArrayList<>(result.size());
        int indexx = 1;
        for (List<?> lis : result) {
            if (lis.size() < 1) {
                throw new IscBizException("Enum is null");
            }
            Map<String , Object> map = new HashMap<>(3);
            map.put("index" , indexx++);
            map.put("name" , lis.get(2));
            map.put("label" , lis.get(3));
            mapList.add(map);
        }
        return mapList;
    }

    /**
     * 通过表单从元数据的entity字段的值查询元数据，获取对应的entity，entryid ,enum ，获取name为 xxx.xxx.xxx的entity
     * 
     * @param entityId
     * @param entyrsId
     * @param enumId
     */
    private static Map<String , Object> getEnumByEntityId(K3CloudProxyContext ctx , String entityId , String entyrsId ,
            String enumId) {
        // QueryBusinessInfo returns the form's metadata, with its entries and their fields, for
        // the form id given in FormId.
        String url = ctx.getRemoteURL()
                + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.QueryBusinessInfo.common.kdsvc";
        Map<String , Object> param = new HashMap<>(1);
        param.put("FormId" , entityId);
        List<Map<String , Object>> params = Collections.singletonList(param);

        Map<String , Object> result = (Map<String , Object>)NetUtil
                .asyncHttpInvoke(url , K3CloudUtil.getRequestParams(params) , CookieCache.get(ctx.getConfig()));
        return getEnumByEnumId(result , entityId , entyrsId , enumId , ctx);
    }

    /**
     * @param result
     *            查询元数据返回的结果
     * @param entityId
     *            entity在元数据的entity的key
     * 
     * @param entyrsId
     *            entryid在元数据的entity的key
     * @param enumId
     *            充枚举的key
     * @return 返回值为枚举类的元数据
     */
    @SuppressWarnings("unchecked")
    public static Map<String , Object> getEnumByEnumId(Map<String , Object> result , String entityId , String entyrsId ,
            String enumId , K3CloudProxyContext ctx) {
        // 取返回结果中的Result节点
        result = (Map<String , Object>)result.get("Result");
        // This stays null when no entry/field pair matches, and null is then returned to the
        // caller.
        Map<String , Object> enumMap = null;
        // 获取returnData实体
        Map<String , Object> returnData = (Map<String , Object>)result.get("NeedReturnData");
        // 获取entrys
        List<Map<String , Object>> entrys = (List<Map<String , Object>>)returnData.get("Entrys");

        // A matching field ends only the inner loop. The outer loop keeps scanning entries, so a
        // later entry with the same Key would replace enumMap.
        for (Map<String , Object> entry : entrys) {
            Object entryKey = entry.get("Key");
            if (!entyrsId.equals(entryKey)) {
                continue;
            }
            // entry .key == entyrsId
            // 获取entrys下的fieldkey
            List<Map<String , Object>> fields = (List<Map<String , Object>>)entry.get("Fields");
            for (Map<String , Object> field : fields) {
                Object fieldKey = field.get("Key");
                if (!enumId.equals(fieldKey)) {
                    continue;
                }
                // entry .key == entyrsId 且 field.key == enumId

                enumMap = new HashMap<>(6);
                List<Map<String , Object>> name = (List<Map<String , Object>>)field.get("Name");
                // The title is the Value of the first element in the field's Name list, which must
                // be non-empty.
                Object title = name.get(0).get("Value");
                Object anExtends = field.get("Extends");
                Object enumObjectId = field.get("EnumObjectId");
                int count = 0;
                if (!ObjectUtils.isEmpty(anExtends)) {
                    // 对于内置类型，通过Extends获取
                    count++;
                    List<Map<String , Object>> extens = (List<Map<String , Object>>)anExtends;
                    // 获取枚举名
                    String full_name = entityId + "." + entyrsId + "." + fieldKey;
                    enumMap.put("full_name" , full_name);
                    // Built-in enums have no server id, so a murmur hash of form.entry.field gives
                    // them a stable name; the same three keys always hash alike.
                    enumMap.put("name" , Hash.mur32(full_name));
                    enumMap.put("type" , "ENUM");
                    enumMap.put("title" , title);
                    enumMap.put("table_name" , null);
                    enumMap.put("consts" , getEnumConstsByEnumId(extens));

                } else if (!ObjectUtils.isEmpty(enumObjectId)) {
                    // 对于自定义类型，通过EnumObjectId查询枚举
                    count++;
                    // Custom enums are resolved by a second server round trip, and that result is
                    // returned at once without finishing the loops.
                    return getEnumByEnumId(ctx , enumObjectId);
                }

                if (count == 1) {
                    break;
                }
            }
        }
        return enumMap;
    }

    /**
     * Maps each Extends element to a constant, numbering from 1 in list order, with name from
     * Value and label from Caption. With the sample above, Bos_travelreq becomes index 1 and
     * BOS_Expense index 2.
     */
    public static List<Map<String , Object>> getEnumConstsByEnumId(List<Map<String , Object>> extens) {
        // [{IsDefaultValue=false, Caption=出差申请, Value=Bos_travelreq},
        // {IsDefaultValue=false, Caption=财务报销 , Value=BOS_Expense}]

        List<Map<String , Object>> enumConst = new ArrayList<>(extens.size());
        int indexx = 1;
        for (Map<String , Object> enten : extens) {
            Map<String , Object> map = new HashMap<>(3);
            map.put("index" , indexx++);
            map.put("name" , enten.get("Value"));
            map.put("label" , enten.get("Caption"));
            enumConst.add(map);
        }
        return enumConst;
    }

}
