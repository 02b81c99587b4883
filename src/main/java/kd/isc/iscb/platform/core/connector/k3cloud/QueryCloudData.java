/*
 * Reads bills from a remote bill service over HTTP and reshapes them using integration metadata.
 * get builds a filter string and an order string, then pages through the ExecuteBillQuery endpoint
 * 2000 rows at a time, keeping the first column of each row. It hands those ids to a
 * K3ObjectReader, while getBillInfo fetches one bill through the View endpoint. getSrcData maps a
 * bill's fields to property names using metadata rows (prop_name, prop_remark, data_type,
 * data_schema), recursing through format for entries, references and multi-language values and
 * loading nested metadata with getEntryMeta. Filter rows are converted by field type and rendered
 * as an operator plus a quoted or unquoted literal. Each request sends the connection's cookie
 * from CookieCache, and the only shared state is constants.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 通过查询API查询星空数据 <br/>
 * */
public class QueryCloudData {

    private static final String KEY_VALUE = "Value";
    /**
     * Key that may wrap a response; when the outer value is not empty, getSrcData reads the bill
     * from Result.Result instead of the top-level map.
     */
    private static final String KEY_RESULT = "Result";
    /**
     * 集成对象的实体标识
     * */
    public static final String INTEGRATION_METADATA_MANAGE = "isc_metadata_schema";
    /**
     * Quote placed around filter literals; it is doubled inside a literal to escape it, and it
     * replaces double quotes in values already written as (...).
     */
    public static final char SINGLE_QUOTE = '\'';

    /**
     * 括号形式的多值：由逗号分隔的数字或单引号包裹的字符串组成
     */
    private static final Pattern IN_LIST_VALUE = Pattern.compile(
        "\\(\\s*(?:'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?)(?:\\s*,\\s*(?:'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?))*\\s*\\)");


    /**
     * 获取过滤后的星空数据
     * @param ctx
     * @param entity
     * @param requires
     * @param filter
     * @param orderBy
     * @return
     */
    public static ObjectReader<Map<String, Object>> get(K3CloudProxyContext ctx, String entity, Map<String,Object> requires,  List<Map<String, Object>> filter, List<Map<String, String>> orderBy){
        // All matching ids are collected here, across every page, before the reader is created, so
        // the reader starts with the complete id list.
        List<Object> ids = getBillCode(ctx, filter, orderBy, entity);
        return new K3ObjectReader(ctx,requires, ids, entity);
    }

    /**
     * 查询集成实体
     * @param ctx
     * @param entityName
     * @return
     */
    public static DynamicObjectCollection getEntityMeta(K3CloudProxyContext ctx, String entityName) {
        // A null or empty name yields an empty collection without touching any data source.
        if (null == entityName || entityName.isEmpty()) {
            return new DynamicObjectCollection();
        }
        // getDataSource throws when the connection has no data source, so the id list below is
        // never empty.
        List<DynamicObject> dataSource = getDataSource(ctx);
        List<Long> dataSourceIds = new ArrayList<>(dataSource.size());
        for (DynamicObject source : dataSource) {
            dataSourceIds.add(source.getLong("id"));
        }
        // Looked up by full name across every data source tied to the connection; null means none
        // of them holds the object, and the message then lists all their names.
        DynamicObject one = MetaDataSchema.getOne(dataSourceIds, entityName, "ENTITY");
        if (one == null) {
            String dataSourceName = getAllDataSourceName(dataSource);
            throw new IscBizException(String.format(ResManager.loadKDString("在以下数据源（%1$s）找不到全名为（%2$s）的集成对象，请去集成对象列表新建并同步该集成对象。（若这里提示的数据源有多个，只需要在任意一个数据源下新增并同步）","QueryCloudData_0","isc-iscb-platform-core",new Object[0]), dataSourceName, entityName));
        }
        // Property rows of the object; getSrcData reads prop_name, prop_remark, data_type and
        // data_schema from each row.
        return one.getDynamicObjectCollection("prop_entryentity");
    }

    /**
     * 获取所有数据源数据
     * @param dataSource
     * @return
     */
    private static String getAllDataSourceName(List<DynamicObject> dataSource) {
        // Joins names with a full-width comma and no trailing separator, e.g. sources A, B and C
        // give "A，B，C"; an empty list gives an empty string.
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < dataSource.size(); i++) {
            DynamicObject object = dataSource.get(i);
            if (i == dataSource.size() - 1) {
                name.append(object.getString("name"));
            } else {
                name.append(object.getString("name")).append('，');
            }
        }
        return name.toString();
    }

    /**
     * Resolves the data sources attached to the connection config by the config's id and returns
     * each one's config object; throws, naming the connection number, when none exist.
     */
    private static List<DynamicObject> getDataSource(K3CloudProxyContext ctx) {
        DynamicObject link = ctx.getConfig();
        List<DataSource> dataSources = DataSource.getAllByDbLink(link.getLong("id"));
        if (dataSources.isEmpty()) {
            String number = link.getString("number");
            throw new IscBizException(String.format(ResManager.loadKDString("根据编码为（%s）的连接配置没有找到关联的数据源。","QueryCloudData_1","isc-iscb-platform-core",new Object[0]), number));
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(dataSources.size());
        for (DataSource dataSource : dataSources) {
            dynamicObjects.add(dataSource.getConfig());
        }
        return dynamicObjects;
    }

    /**
     * 根据dataSchema获取单据体集合
     * @param dataSchema
     * @return
     */
    public static DynamicObjectCollection getEntryMeta(K3CloudProxyContext ctx, Object dataSchema) {
        // Same lookup as getEntityMeta, but by object number (dataSchema as text) rather than full
        // name, and with no empty-name shortcut; the error message adds step-by-step hints.
        List<DynamicObject> dataSource = getDataSource(ctx);
        List<Long> dataSourceIds = new ArrayList<>(dataSource.size());
        for (DynamicObject source : dataSource) {
            dataSourceIds.add(source.getLong("id"));
        }
        DynamicObject one = MetaDataSchema.getOneByNumber(dataSourceIds, D.s(dataSchema), "ENTITY");
        if (one == null) {
            String dataSourceName = getAllDataSourceName(dataSource);
            throw new IscBizException(String.format(ResManager.loadKDString("找不到关联数据源（%1$s）且编码为（%2$s）的集成对象；","QueryCloudData_2","isc-iscb-platform-core",new Object[0]), dataSourceName, dataSchema)
                    + "\r\n" + String.format(ResManager.loadKDString("问题排查步骤：","QueryCloudData_3","isc-iscb-platform-core",new Object[0])+ "\r\n" + String.format(ResManager.loadKDString("1、请用编码（%s)到集成对象列表中查找集成对象，存在则打开集成对象点击按钮【修改】->【保存】；","QueryCloudData_4","isc-iscb-platform-core",new Object[0]), dataSchema) + "\r\n"
                    + String.format(ResManager.loadKDString("2、如果第1步没有找到集成对象，请找到报错的【集成方案】打开【源对象】或者【目标对象】点击按钮【修改】->【同步】->【保存】；","QueryCloudData_5","isc-iscb-platform-core",new Object[0])))
                    + "\r\n" + String.format(ResManager.loadKDString("3、如果第2步没有找到集成对象，请到【集成元数据】->【集成对象】选择你自己创建的星空数据源点击【批量同步元数据】按钮；","QueryCloudData_6","isc-iscb-platform-core",new Object[0])));
        }
        return one.getDynamicObjectCollection("prop_entryentity");
    }

    /**
     * 获取星空数据源数据对象
     *
     * @param ctx
     * @param billInfo
     *            星空业务对象数据
     * @param metaData
     *            星空元数据定义
     * @param requires
     *            需要的字段
     * @return
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSrcData(K3CloudProxyContext ctx, Map<String, Object> billInfo, DynamicObjectCollection metaData, Map<String, Object> requires) {
        // A missing bill or missing metadata gives an empty map rather than an error.
        if (null == billInfo || null == metaData) {
            return new HashMap<>(1);
        }
        // A non-empty Result holds a nested Result map that is the actual bill; every field read
        // below, including $id, uses that inner map.
        Object result = billInfo.get(KEY_RESULT);
        if (!ObjectUtils.isEmpty(result)) {
            billInfo = (Map<String, Object>) ((Map<String, Object>) result).get(KEY_RESULT);
        }
        Map<String, Object> srcData = new LinkedHashMap<>(16);
        // Only properties listed in requires with a non-null value are copied, in metadata order,
        // since srcData is a LinkedHashMap.
        for (DynamicObject field : metaData) {
            String prop_name = field.getString("prop_name");
            Object requiresValue = requires.get(prop_name);
            if (null == requiresValue) {
                continue;
            }
            // prop_remark is the key of the field inside the bill map; without it the value cannot
            // be found, so a missing remark stops the whole mapping with a troubleshooting
            // message.
            String fieldRemark = D.s(field.getString("prop_remark"));
            if (fieldRemark == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("星空实体对象中属性编码为：[%s]的字段,属性备注为空。问题排查思路：","QueryCloudData_7","isc-iscb-platform-core",new Object[0]), prop_name) + "\n" + String.format(ResManager.loadKDString("1、请确认该字段是否是自己添加的字段，则需要手动维护备注属性。","QueryCloudData_8","isc-iscb-platform-core",new Object[0]) + "\n" + String.format(ResManager.loadKDString("2、请重新同步该集成对象，确认属性编码[%s]的备注属性是否有值。","QueryCloudData_9","isc-iscb-platform-core",new Object[0]), prop_name) + "\n" + String.format(ResManager.loadKDString("3、请确认是否存在多个星空数据源有相同编码的集成对象，则都需要维护该字段属性。","QueryCloudData_10","isc-iscb-platform-core",new Object[0]) + "\n"
                        + String.format(ResManager.loadKDString("4、请确定星空WEBAPI元数据查询接口获取的元数据信息中该字段属性的PropertyName是否有值，有值请与集成开发同事联系确认，没有值则需要星空开发同事确认。","QueryCloudData_11","isc-iscb-platform-core",new Object[0])))));
            }
            String fieldType = field.getString("data_type");
            String fieldSchema = field.getString("data_schema");
            // Example: a row with prop_name number and prop_remark FNumber copies the bill value
            // under FNumber into srcData under number, after format converts it by data_type.
            Object billValue = billInfo.get(fieldRemark);
            srcData.put(D.s(prop_name), format(ctx, billValue, requiresValue, fieldType, fieldSchema));
        }
        // 设置id和主键
        DynamicObject dynamicObject = metaData.get(0);
        // The first metadata row is taken as the primary key: $id gets the bill value under its
        // remark and $pk gets its property name, whether or not requires asked for it.
        Object pkId = dynamicObject.get("prop_remark");
        srcData.put("$id", billInfo.get(pkId));
        srcData.put("$pk", dynamicObject.get("prop_name"));
        return srcData;
    }

    /**
     * 根据集成对象 column 的 data_type 来获取星空值
     *
     * @param ctx
     * @param billValue
     * @param requiresValue 字段名为key
     * @param fieldType
     * @param fieldSchema
     * @return
     */
    public static Object format(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldType, Object fieldSchema) {
        // Empty values return unchanged, so none of the branches below sees them.
        if (ObjectUtils.isEmpty(billValue)) {
            return billValue;
        }
        // 多语言字段
        if ("ml_string_k3c".equals(fieldType)) {
            // The bill holds multi-language text as a list of Key/Value entries.
            return formatMultiLang(billValue, requiresValue);
        }
        // Entry and sub-head fields may arrive as one map or as a list of rows.
        if ("ENTRIES".equals(fieldType) || "SubHeadEntity".equals(fieldType)) {
            return formatEntityAndSubHeadEntity(ctx, billValue, requiresValue, fieldSchema);
        }
        // REF fields go to getREF directly, whatever the shape of the bill value.
        if ("REF".equals(fieldType)) {
            return getREF(ctx, billValue, requiresValue, fieldSchema);
        }
        // Any other type is returned as is, unless the bill gives a map, which is then handled
        // like a reference.
        return formatOtherType(ctx, billValue, requiresValue, fieldSchema);
    }

    /**
     * A map value is treated as a reference, so either its nested required fields or its Id are
     * taken; scalars pass through untouched.
     */
    private static Object formatOtherType(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        if (billValue instanceof Map) {
            return getREF(ctx, billValue, requiresValue, fieldSchema);
        }
        return billValue;
    }

    /**
     * 明细或者单据头明细取值
     *
     * @param ctx
     * @param billValue
     * @param requiresValue 字段名为key
     * @param fieldSchema
     * @return
     */
    private static Object formatEntityAndSubHeadEntity(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        // A map in requires lists nested fields, so each row is mapped through the entry's
        // metadata into a list; otherwise only the Id, or the multi-language map, is kept.
        if (requiresValue instanceof Map) {
            return format(ctx, billValue, requiresValue, fieldSchema);
        }
        return getIdFromBill(billValue);
    }

    /**
     * 引用类型取值
     *
     * @param ctx
     * @param billValue
     * @param requiresValue 字段名为key
     * @param fieldSchema
     * @return
     */
    private static Object getREF(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        // When nested fields are requested the referenced object is mapped fully; otherwise it is
        // reduced to its Id.
        if (requiresValue instanceof Map) {
            return formatREF(ctx, billValue, requiresValue, fieldSchema);
        }
        return getIdFromBill(billValue);
    }

    /**
     * 引用类型取值
     *
     * @param ctx
     * @param billValue
     * @param requiresValue 字段名为key
     * @param fieldSchema
     * @return
     */
    private static Object formatREF(K3CloudProxyContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        // The referenced object is mapped with the metadata named by fieldSchema and the nested
        // requires, so the result also carries $id and $pk.
        if (billValue instanceof Map) {
            return getSrcData(ctx, (Map<String, Object>) billValue, getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue);
        } else if (billValue instanceof List) {
            // A list here would be a one-to-many reference, which this path rejects; any other
            // non-map value is rejected too, with the value shown in the message.
            throw new IscBizException(ResManager.loadKDString("基础资料暂不支持一对多关系赋值","QueryCloudData_12","isc-iscb-platform-core",new Object[0]));
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("基础资料赋值对象非map结构，数据为：%s","QueryCloudData_13","isc-iscb-platform-core",new Object[0]), billValue));
        }
    }

    /**
     * 单据头取值
     *
     * @param billValue
     * @return
     */
    public static Object getIdFromBill(Object billValue) {
        // A map gives its Id entry, a list is judged by its first element, and anything else, such
        // as a scalar id, is returned unchanged.
        if (billValue instanceof Map) {
            return ((Map<String, Object>) billValue).get("Id");
        } else if (billValue instanceof List) {
            List<Map<String, Object>> billList = (List<Map<String, Object>>) billValue;
            // The first element decides the shape: if it has a Key entry the list is treated as
            // multi-language text; otherwise the first row's Id is returned and later rows are
            // ignored.
            Map<String, Object> billMap = billList.get(0);
            if (billMap.containsKey("Key")) {
                return formatMultiLang(billList);
            }
            return billMap.get("Id");
        }
        return billValue;
    }

    /**
     * 多语言字段取值
     *
     * @param billValue
     * @param requiresValue 字段名为key
     * @return
     */
    private static Object formatMultiLang(Object billValue, Object requiresValue) {
        // Converts the Key/Value list to a locale map, then narrows it to the requested locales
        // when requires gives a map; otherwise every recognised locale is returned.
        Map<String, Object> multiLangMap = formatMultiLang((List<Map<String, Object>>) billValue);
        if (requiresValue instanceof Map) {
            return filterMultiLang((Map<String, Object>) requiresValue, multiLangMap);
        }
        return multiLangMap;
    }

    /**
     * 过滤数据
     *
     * @param requiresValue 字段名为key
     * @param multiLangMap
     * @return
     */
    private static Map<String, Object> filterMultiLang(Map<String, Object> requiresValue, Map<String, Object> multiLangMap) {
        // Each requested key appears in the result, with null when the bill has no text for that
        // locale; e.g. requires {zh_CN, en_US} over a bill with only Key 2052 yields the zh_CN
        // text and en_US null.
        Map<String, Object> filterMultiLang = new HashMap<>(4);
        for (Map.Entry<String, Object> en : requiresValue.entrySet()) {
            String key = en.getKey();
            filterMultiLang.put(key, multiLangMap.get(key));
        }
        return filterMultiLang;
    }

    /**
     * 多语言字段取值
     *
     * @param billValues
     * @return
     */
    private static Map<String, Object> formatMultiLang(List<Map<String, Object>> billValues) {
        // Only three Key codes are kept and renamed to locale keys; entries with any other code
        // are dropped.
        Map<String, Object> map = new HashMap<>(3);
        for (Map<String, Object> m : billValues) {
            Object key = m.get("Key");
            Object value = m.get("Value");
            // equals against an int literal compares with a boxed Integer, so only an Integer Key
            // matches; a Long or String with the same digits is skipped.
            if (key.equals(2052)) {
                map.put("zh_CN", value);
            } else if (key.equals(1033)) {
                map.put("en_US", value);
            } else if (key.equals(3076)) {
                map.put("zh_TW", value);
            }
        }
        return map;
    }

    /**
     * 明细取值
     *
     * @param ctx
     * @param billProperty
     * @param requiresValue 字段名为key
     * @param fieldSchema
     * @return
     */
    private static Object format(K3CloudProxyContext ctx, Object billProperty, Object requiresValue, Object fieldSchema) {
        // The result is always a list: a single map becomes a one-row list, a list gives one
        // mapped map per row, and a scalar is wrapped as a one-element list without mapping.
        if (billProperty instanceof Map) {
            Map<String, Object> billPropertys = (Map<String, Object>) billProperty;
            List<Object> items = new ArrayList<>(billPropertys.size());
            items.add(getSrcData(ctx, billPropertys, getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue));
            return items;
        }
        if (billProperty instanceof List) {
            List<Map<String, Object>> billPropertyList = (List<Map<String, Object>>) billProperty;
            List<Object> items = new ArrayList<>(billPropertyList.size());
            for (Map<String, Object> billInfo : billPropertyList) {
                // Each row is mapped with the metadata for fieldSchema and the same nested
                // requires; an empty bill list gives an empty result.
                items.add(getSrcData(ctx, billInfo, getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue));
            }
            return items;
        }
        List<Object> items = new ArrayList<>(1);
        items.add(billProperty);
        return items;
    }

    /**
     * 根据id获取星空单据详情
     *
     * @param ctx
     * @param id
     * @param entity
     * @return
     */
    public static Map<String, Object> getBillInfo(K3CloudProxyContext ctx, Object id, String entity) {
        // The request body is the form id followed by a one-key map {Id: id}.
        Map<String, Object> param = new HashMap<>(1);
        param.put("Id", id);
        List<Object> params = new ArrayList<>(2);
        params.add(entity);
        params.add(param);
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.View.common.kdsvc";
        Map<String, Object> billInfo = (Map<String, Object>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
        // The raw response goes through CheckResult.check with the same parameters and URL, and
        // the value check returns is what the caller receives.
        CheckResult checkResult = new CheckResult(ctx, params, url);
        return (Map<String, Object>) checkResult.check(billInfo);
    }

    /**
     * 获取过滤后的星空单据表头字段id
     *
     * @param ctx
     * @param filter
     * @param orderBy
     * @param entity
     * @return
     */
    private static List<Object> getBillCode(K3CloudProxyContext ctx, List<Map<String, Object>> filter, List<Map<String, String>> orderBy, String entity) {
        // ExecuteBillQuery returns rows of the fields named by fieldKey; only the first column of
        // each row is kept as the id.
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        // parseFilter gives null when there are no filters, so FilterString is then left out of
        // the request; parseOrderBy gives an empty string, never null, so OrderString is always
        // sent.
        Object parseFilter = parseFilter(ctx, entity, filter);
        String parseOrderBy = parseOrderBy(orderBy);
        String fieldKey = K3CloudBizAction.getFieldKey(ctx, entity);
        Map<String, Object> param = getParam(entity, parseFilter, parseOrderBy, fieldKey);
        List<Object> resultList = new ArrayList<>();
        // Paging starts at page 0; getBillCodeList appends into resultList and advances the page
        // itself.
        int i = 0;
        getBillCodeList(ctx, url, param, resultList, i);
        return resultList;
    }

    /**
     * 获取单据id列表,递归分页查询
     * @param ctx
     * @param url
     * @param param
     * @param resultList
     * @param i
     */
    private static void getBillCodeList(K3CloudProxyContext ctx, String url, Map<String, Object> param, List<Object> resultList, int i) {
        // Page size; StartRow is the page number times limit, e.g. page 2 starts at row 4000.
        int limit = 2000;
        // The same param map is reused and overwritten on each page, so afterwards it holds the
        // last page's StartRow.
        param.put("StartRow", i * limit);
        param.put("Limit", limit);
        List<Object> params = Collections.singletonList(param);
        @SuppressWarnings("unchecked")
        List<List<Object>> ids = (List<List<Object>>)NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
        // The response is replaced by the value CheckResult.check returns before any rows are
        // read.
        CheckResult checkResult = new CheckResult(ctx, params, url);
        ids = (List<List<Object>>)checkResult.check(ids);
        // 装载到resultList
        for (List<Object> s : ids) {
            // Only the first column of each row is collected, in the order the service returns the
            // rows.
            resultList.add(s.get(0));
        }
        // A full page may be followed by more rows, so the next page is requested. E.g. 4500
        // matches take pages at 0, 2000 and 4000 and stop after 500 rows, while exactly 4000
        // matches need a third call that returns no rows. Each page adds one stack frame.
        if (ids.size() >= limit) {
            i = i + 1;
            getBillCodeList(ctx, url, param, resultList, i);
        }
    }

    /**
     * 过滤条件的拼接
     *
     * @param ctx
     * @param entity
     * @param filterList
     *            {filter_column=FBillNo, filter_value=DD, filter_compare=LIKE}
     * @return
     */
    private static Object parseFilter(K3CloudProxyContext ctx, String entity, List<Map<String, Object>> filterList) {
        // No filters means no FilterString at all, not an empty one.
        if (filterList == null || filterList.isEmpty()) {
            return null;
        }
        StringBuilder filterStr = new StringBuilder();
        // Field metadata keyed by column name; the first element of each value list is the field
        // type used for conversion and quoting.
        Map<Object, List<Object>> entityMetaDate = K3CloudBizAction.getEntityMetaDate(ctx, entity);
        parseFilter(ctx, entityMetaDate, filterStr, filterList, entity);
        // The StringBuilder itself is returned and stored in the request parameters in that form.
        return filterStr;
    }

    /**
     * 拼装星空单据查询过滤器
     * @param ctx
     * @param entityMetaDate
     * @param filterStr
     * @param filterList
     * @param entity
     */
    public static void parseFilter(K3CloudProxyContext ctx, Map<Object, List<Object>> entityMetaDate, StringBuilder filterStr, List<Map<String, Object>> filterList, String entity) {
        // Each filter row becomes [left bracket] column operator value [right bracket], and the
        // row's own filter_link joins it to the next row.
        int size = filterList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> filterMap = filterList.get(i);
            Object filter_column = filterMap.get("filter_column");
            // filter_compare must be present, because its text selects the operator in
            // buildFilter.
            String filter_compare = filterMap.get("filter_compare").toString();
            Object filter_link = filterMap.get("filter_link");
            Object filter_left_bracket = filterMap.get("filter_left_bracket");
            Object filter_right_bracket = filterMap.get("filter_right_bracket");
            // A column missing from the metadata aborts the whole filter; the message names the
            // connection number, its data sources and the entity.
            List<Object> fieldInfos = entityMetaDate.get(filter_column);
            if(fieldInfos == null || fieldInfos.isEmpty()) {
                throw new IscBizException(String.format(ResManager.loadKDString("编码为【%1$s】的星空连接配置存在以下数据源【%2$s】,在这些数据源下任意选择的全名为【%3$s】集成对象中找不到属性：【%4$s】。1、请确定该属性字段是否属于该集成对象。2、这些数据源下可能存在多个全名相同的集成对象（部分未同步成功），请在集成对象列表过滤该全名的集成对象，选中后重新同步","QueryCloudData_14","isc-iscb-platform-core",new Object[0]),ctx.getConfig().get("number"),getAllDataSourceName(getDataSource(ctx)), entity, filter_column));
            }
            Object filter_type = fieldInfos.get(0);
            // The raw value is converted by field type first, e.g. boolean true becomes 1 and a
            // long-typed "42" becomes 42, and only then is it rendered by buildFilter.
            Object filter_value = getFilterByType(ctx, filterMap.get("filter_value"), filter_type);
            // Brackets are copied verbatim, so callers group rows with them, e.g. "(" on the first
            // row and ")" on the second.
            if (filter_left_bracket != null) {
                filterStr.append(filter_left_bracket);
            }
            filterStr.append(filter_column).append(' ');
            buildFilter(filterStr, filter_compare, filter_value, D.s(filter_type));
            if (filter_right_bracket != null) {
                filterStr.append(filter_right_bracket);
            }
            // The link of row i joins it to row i+1: any value other than OR gives AND, and the
            // last row's link is ignored. Example: FBillNo = A with link OR, followed by FQty > 5
            // of type integer, gives "FBillNo = 'A' OR FQty > 5".
            if (i != size - 1) {
                filterStr.append("OR".equals(filter_link) ? " OR " : " AND ");
            }
        }
    }

    /**
     * 构建过滤条件
     *
     * @param filter
     * @param compare
     * @param value
     */
    private static void buildFilter(StringBuilder filter, String compare, Object value, String type) {
        // Maps the compare keyword to an operator and a wildcard placement; an unknown keyword is
        // used verbatim as the operator.
        switch (compare) {
            // Wildcards go inside the quotes, e.g. CONTAINS on D'D gives like '%D''D%'.
            case "STARTS_WITH":
                setFilterParam(filter, "like", null, value, '%', type);
                break;
            case "CONTAINS":
                setFilterParam(filter, "like", '%', value, '%', type);
                break;
            case "NOT_STARTS_WITH":
                setFilterParam(filter, "not like", null, value, '%', type);
                break;
            case "NOT_ENDS_WITH":
                setFilterParam(filter, "not like", '%', value, null, type);
                break;
            // The null checks ignore the value entirely.
            case "IS_NULL":
                filter.append("is null");
                break;
            case "IS_NOT_NULL":
                filter.append("is not null");
                break;
            case "NOT_CONTAINS":
                setFilterParam(filter, "not like", '%', value, '%', type);
                break;
            case "ENDS_WITH":
                setFilterParam(filter, "like", '%', value, null, type);
                break;
            case "<>":
                setFilterParam(filter, "<>", null, value, null, type);
                break;
            // in and not in append the value unquoted, so it must already be a parenthesized list;
            // checkListValue rejects malformed string lists.
            case "in":
                filter.append("in").append(' ').append(checkListValue(value));
                break;
            case "not in":
                filter.append("not in").append(' ').append(checkListValue(value));
                break;
            default:
                setFilterParam(filter, compare, null, value, null, type);
                break;
        }
    }

    /**
     * 不需要加单引号的type。装入SET中
     */
    private final static Set<String> NO_QUOTATION_TYPE = new HashSet<>(
        Arrays.asList("datetime","date","long","integer","decimal"));

    /**
     * Date, number and long types are appended without quotes, and prefix and suffix are not used
     * on that branch; every other type goes through the quoting path.
     */
    private static void setFilterParam(StringBuilder filter, String qcp, Character prefix, Object value, Character suffix, String type) {
        if (NO_QUOTATION_TYPE.contains(type)) {
            filter.append(qcp).append(' ').append(checkListValue(value));
        } else {
            setSingleQuoteByType(filter, type, qcp, prefix, value, suffix);
        }
    }

    /**
     * 不加引号直接拼入的括号多值，只能是数字或单引号字符串
     */
    private static Object checkListValue(Object value) {
        // Only strings starting with "(" are checked against IN_LIST_VALUE. It accepts
        // comma-separated single-quoted strings (with '' for a quote) or signed integers and
        // decimals, e.g. (1, -2.5, 'a''b'), while bare words such as (abc) fail. A StringBuilder
        // from getFilterValueFromList is not a String and passes through as built.
        if (value instanceof String && ((String) value).startsWith("(") && !IN_LIST_VALUE.matcher((String) value).matches()) {
            throw new IscBizException(String.format(ResManager.loadKDString("过滤值%s不是合法的多值格式","QueryCloudData_17","isc-iscb-platform-core",new Object[0]), value));
        }
        return value;
    }

    /**
     * 判断是否加单引号
     * @param filter 过滤器
     * @param type 字段类型
     * @param qcp
     * @param prefix
     * @param value
     * @param suffix
     */
    private static void setSingleQuoteByType(StringBuilder filter, String type, String qcp, Character prefix, Object value, Character suffix) {
        // 引用类型 如果是long类型，就不需要用单引号包裹
        if ("REF".equals(type)) {
            // A REF value that parses as a long is written as a number; other REF values are
            // quoted like strings.
            if (D.isLong(D.s(value))) {
                filter.append(qcp).append(' ').append(value);
            } else {
                setSingleQuote(filter, qcp, prefix, value, suffix);
            }
        } else {
            setSingleQuote(filter, qcp, prefix, value, suffix);
        }
    }

    /**
     * 拼装条件使用单引号
     * @param filter
     * @param qcp
     * @param prefix
     * @param value
     * @param suffix
     */
    private static void setSingleQuote(StringBuilder filter, String qcp, Character prefix, Object value,Character suffix) {
        // Produces the operator, a space, then the quoted literal with optional wildcards, e.g.
        // qcp like, prefix null, value AB and suffix % give like 'AB%'.
        filter.append(qcp).append(' ').append(SINGLE_QUOTE);
        if (prefix != null) {
            filter.append(prefix);
        }
        // 值中的单引号需转义
        filter.append(String.valueOf(value).replace("'", "''"));
        if (suffix != null) {
            filter.append(suffix);
        }
        filter.append(SINGLE_QUOTE);
    }

    /**
     * 根据类型获取对应的 value
     *
     * @param filterValue
     * @param filterType
     * @return
     */
    public static Object getFilterByType(K3CloudProxyContext ctx, Object filterValue, Object filterType) {
        // A null value stays null; the renderers then write the text null, quoted or not depending
        // on the type.
        if (filterValue == null) {
            return null;
        }
        // A list becomes a quoted, comma-separated list in parentheses for use with in or not in.
        if (filterValue instanceof List) {
            return getFilterValueFromList((List<Object>) filterValue);
        }
        return valueIsString(ctx, filterValue, filterType);
    }

    private static Object valueIsString(K3CloudProxyContext ctx, Object filterValue, Object filterType) {
        String value = filterValue.toString();
        // A (...) value is kept as text with double quotes turned into single quotes, e.g.
        // ("a","b") becomes ('a','b'). The test uses the untrimmed text, so a value with leading
        // spaces goes to type conversion instead.
        if (value.startsWith("(") && value.endsWith(")")) {
            return value.trim().replace('"', SINGLE_QUOTE);

        } else if (value.startsWith("[") && value.endsWith("]")) {
            return getFilterValueFromList((List<Object>) JSON.parseObject(value, List.class));

        } else {
            return parseValueByType(ctx, filterType, filterValue, value);
        }
    }

    /**
     * Converts the text by field type. Exceptions raised during conversion, including the one from
     * getFilterBooleanValue, are rethrown as IllegalArgumentException naming the value and the
     * type.
     */
    private static Object parseValueByType(K3CloudProxyContext ctx, Object filterType, Object filterValue, String value) {
        String type = D.s(filterType);
        try {
            switch (type) {
                case "string":
                    return value;
                case "boolean":
                    return getFilterBooleanValue(value);
                // Dates become a {ts'...'} literal, which is why date types are in
                // NO_QUOTATION_TYPE.
                case "datetime":
                case "date":
                    return getDataTime(value);
                case "long":
                    return D.l(value);
                case "integer":
                    return D.i(value);
                case "decimal":
                    return D.n(value);
                case "ml_string_k3c":
                    return getMlString(filterValue, ctx);
                // REF values that parse as a long become numbers, so setSingleQuoteByType leaves
                // them unquoted; other REF values stay text.
                case "REF":
                    if (D.isLong(value)) {
                        return D.l(value);
                    }
                    return value;
                // Unlisted types keep the original object, not its text.
                default:
                    return filterValue;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("无法将值%1$s转换为%2$s类型","QueryCloudData_15","isc-iscb-platform-core",new Object[0]),filterValue, filterType),e);
        }
    }

    /**
     * 获取多语言字段的值
     * @param filter_value
     * @param ctx
     * @return
     */
    @SuppressWarnings("unchecked")
    private static Object getMlString(Object filter_value, K3CloudProxyContext ctx) {
        // icid from the connection config picks which entry of a map value is used; a {...} string
        // is parsed as JSON first, and anything else is returned unchanged.
        Object icid = ctx.getConfig().get("icid");
        if (filter_value instanceof Map) {
            Map<String, Object> value = (Map<String, Object>)filter_value;
            return value.get(icid);
        }
        if (D.s(filter_value).startsWith("{") && D.s(filter_value).endsWith("}")) {
            Map<String, Object> value = (Map<String, Object>)JSON.parseObject(D.s(filter_value), Map.class);
            return value.get(icid);
        }
        return filter_value;
    }

    /**
     * 多值查询时，把值拼接成字符串
     *
     * @param value
     * @return
     */
    private static Object getFilterValueFromList(List<Object> value) {
        // Every element is quoted, numbers included, with inner quotes doubled: [1, a'b] gives
        // ('1','a''b'), and an empty list gives ().
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('(');
        for (int i = 0; i < value.size(); i++) {
            stringBuilder.append(SINGLE_QUOTE).append(String.valueOf(value.get(i)).replace("'", "''")).append(SINGLE_QUOTE);
            if (i != value.size() - 1) {
                stringBuilder.append(',');
            }
        }
        // The StringBuilder itself is returned, not a String.
        return stringBuilder.append(')');
    }

    /**
     * Case-insensitive after trimming: true or 1 gives 1, while false, 0, null or blank give 0;
     * anything else throws.
     */
    private static Object getFilterBooleanValue(Object b) {
        if (null == b)
            return 0;
        String s = b.toString().trim();
        if (s.length() == 0)
            return 0;
        if ("false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s)) {
            return 0;
        } else if ("true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s)) {
            return 1;
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("异常的布尔类型数据 '%s'.","QueryCloudData_16","isc-iscb-platform-core",new Object[0]), s));
        }
    }

    /**
     * A new SimpleDateFormat per call keeps the formatter, which is not thread-safe, unshared; D.t
     * converts the input to a date first, and seconds are the finest part kept.
     */
    private static String getDataTime(Object dateTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "{ts'" + df.format(D.t(dateTime)) + "'}";
    }

    /**
     * 获取查单是需要组装的参数
     *
     * @param entity
     * @param parseFilter
     * @param parseOrderBy
     * @param fieldKey
     * @return
     */
    public static Map<String, Object> getParam(String entity, Object parseFilter, String parseOrderBy, String fieldKey) {
        // FormId and FieldKeys are always sent; FilterString and OrderString are added only when
        // not null.
        Map<String, Object> param = new HashMap<>(4);
        param.put("FormId", entity);
        param.put("FieldKeys", fieldKey);
        if (null != parseFilter) {
            param.put("FilterString", parseFilter);
        }
        if (null != parseOrderBy) {
            param.put("OrderString", parseOrderBy);
        }
        return param;
    }

    /**
     * Joins field and mode pairs with commas, e.g. [{FDate, DESC}, {FBillNo, ASC}] gives "FDate
     * DESC,FBillNo ASC"; null or empty input gives an empty string.
     */
    private static String parseOrderBy(List<Map<String, String>> orderBy) {
        StringBuilder orderByStr = new StringBuilder();
        if (null != orderBy && orderBy.size() > 0) {
            for (int i = 0; i < orderBy.size(); i++) {
                Map<String, String> od = orderBy.get(i);
                String sort_field = od.get("sort_field");
                String sort_mode = od.get("sort_mode");
                if (i + 1 < orderBy.size()) {
                    orderByStr.append(sort_field).append(' ').append(sort_mode).append(',');
                } else {
                    orderByStr.append(sort_field).append(' ').append(sort_mode);
                }
            }
        }
        return orderByStr.toString();
    }
}
