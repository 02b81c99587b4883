/*
 * Holds a DataCompParam and opens the readers a data comparison uses on both sides. Source and
 * target each get a reader chosen by the metadata type: an entity query through ConnectionManager,
 * a counted JDBC query for tables and views, or a service call for query metadata, each with the
 * caller's filter rows applied. Source rows are read under this instance's lock, converted with
 * CompUtil.dataRow2Map and passed through the optional SourceDataDecorator; target rows are only
 * converted. The DataCopyMapping is built once, when the object is created. dispose forwards to
 * the copy parameters' dispose.
 */
package kd.isc.iscb.platform.core.datacomp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.datacomp.builder.TableObjectReader;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.util.CompUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.NullObjectReader;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 封装比较双方元数据的输入参数
 *
 */
public class DataCompInput {
    /**
     * Shared comparison settings; every reader and decorator is taken from its DataCopyParam.
     */
    private DataCompParam param;
    private DataCopyMapping mapping;

    /**
     * The mapping is built from the copy parameters at construction and reused for the object's
     * lifetime.
     */
    DataCompInput(DataCompParam param) {
        this.param = param;
        this.mapping = new DataCopyMapping(param.getDataCopyParam());
    }

    public DataCompParam getParam() {
        return param;
    }

    public DataCopyMapping getMapping() {
        return mapping;
    }

    /**
     * 根据过滤条件获取目标库读取器
     *
     * @param filters
     * @return
     */
    public ObjectReader<Map<String, Object>> getTarReader(List<Map<String, Object>> filters, List<String> conditionFields) {
        // Same filter and field rules as the source side, applied to the target connection and
        // schema.
        return getObjectReader(param.getDataCopyParam().getTargetConnection(), param.getDataCopyParam().getTargetSchema(), filters, conditionFields);
    }

    /**
     * 根据过滤条件获取源读取器
     *
     * @param filters
     * @return
     */
    public ObjectReader<Map<String, Object>> getSrcReader(List<Map<String, Object>> filters, List<String> conditionFields) {
        return getObjectReader(param.getDataCopyParam().getSourceConnection(), param.getDataCopyParam().getSourceSchema(), filters, conditionFields);
    }

    /**
     * 读取目标数据库实体数据/视图数据/查询服务数据
     *
     * @param tarReader
     * @return
     */
    public Map<String, Object> readTarget(ObjectReader<? extends Map<String, Object>> tarReader) {
        // A null from read is passed back unchanged; only real rows are converted.
        Map<String, Object> data = tarReader.read();
        if (data != null) {
            data = CompUtil.dataRow2Map(data);
        }
        return data;
    }

    /**
     * 读取源数据并装饰，返回的数据就是一个公共的格式
     *
     * @param srcReader
     * @return
     */
    public Map<String, Object> readSource(ObjectReader<Map<String, Object>> srcReader) {
        // The raw read happens under the lock; conversion and decoration run after it is released.
        Map<String, Object> data = read(srcReader);
        if (data != null) {
            data = CompUtil.dataRow2Map(data);
            decorate(data);
        }
        return data;
    }

    /**
     * Synchronized on this instance, so callers of readSource that share one source reader never
     * read from it at the same time.
     */
    private synchronized Map<String, Object> read(ObjectReader<Map<String, Object>> srcReader) {
        return srcReader.read();
    }

    /**
     * 比较前源数据转换操作
     *
     * @param data
     */
    private void decorate(Map<String, Object> data) {
        // The decorator is optional. When it is present it changes the converted row in place,
        // using the copy parameters.
        SourceDataDecorator decorator = param.getDataCopyParam().getSourceDataDecorator();
        if (decorator == null) return;
        decorator.decorate(data, param.getDataCopyParam());
    }

    /**
     * 如果是视图、表、查询、实体，会返回对应的ObjectReader
     *
     * @param cn
     * @param meta
     * @return
     */
    private ObjectReader<Map<String, Object>> getObjectReader(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters, List<String> conditionFields) {
        ObjectReader<Map<String, Object>> reader;
        // The stored type must match a MetaType constant name, or valueOf throws
        // IllegalArgumentException. A valid type with no case below ends in IscBizException.
        MetaType metaType = MetaType.valueOf(meta.getString("type"));
        switch (metaType) {
            case ENTITY:
                reader = executeEntityQuery(cn, meta, filters, conditionFields);
                break;
            case TABLE:
            case VIEW:
                reader = executeJdbcQuery(cn, meta, filters, conditionFields);
                break;
            case QUERY:
                reader = executeApiQuery(cn, meta, filters);
                break;
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的类型：%s", "DataCompInput_5", "isc-iscb-platform-core"), metaType.name()));
        }
        return reader;
    }

    /**
     * Entity queries request the condition fields plus the source primary key, and drop "*" filter
     * items first.
     */
    private ObjectReader<Map<String, Object>> executeEntityQuery(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters, List<String> conditionFields) {
        String entity = meta.getString("full_name");
        Map<String, Object> requires = getRequireFields(conditionFields);
        // The caller's filter list is modified here, so it no longer holds "*" items after this
        // call.
        removeIgnoredItems(filters);
        return ConnectionManager.query(cn, entity, requires, filters, Collections.emptyList());
    }

    /**
     * 表查询、视图查询
     *
     * @param cn
     * @param meta
     * @return
     */
    private ObjectReader<Map<String, Object>> executeJdbcQuery(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters, List<String> conditionFields) {
        Schema schema;
        String tableName;
        // A table takes its schema from the connection by table_name. A view takes its schema from
        // ViewUtil and is wrapped as a derived table.
        String metaType = getMetaType(meta).name();
        if (MetaType.TABLE.name().equals(metaType)) {
            tableName = D.s(meta.get("table_name"));
            schema = ConnectionManager.getTable(cn, tableName);
        } else {
            //视图
            schema = ViewUtil.getSchema(meta, cn);
            // Example: view SQL select a from t becomes (select a from t) ISC_SOURCE_VIEW , which
            // lets the select and where clauses treat it like a table.
            tableName = "(" + ViewUtil.getSQL(meta) + ") ISC_SOURCE_VIEW ";
        }

        // createFilter fills these two lists in the same order as the ? placeholders it writes,
        // and both the count and the query use them.
        List<Integer> types = new ArrayList<Integer>();
        List<Object> values = new ArrayList<Object>();


        String select = createSelect(schema, conditionFields);
        String filter = createFilter(schema, types, values, filters);
        String sql = getSqlStr(select, filter, tableName);
        // The row count is taken first with the full SQL and parameters, before any data query
        // runs.
        long totalCount = cn.executeCount(sql, values, types);


        //行数超过int上限时不支持对比
         if(totalCount>Integer.MAX_VALUE){
             throw new IscBizException(String.format(ResManager.loadKDString("行数太多（%s），不支持数据对比！", "DataCompInput_6", "isc-iscb-platform-core"), totalCount));

         }
         // When the count is zero, no data query is sent; an empty NullObjectReader stands in with
         // count 0.
         if(totalCount>0){

             return new TableObjectReader(cn.executeQuery(sql, values, types),(int) totalCount);
         }
         return new TableObjectReader(new NullObjectReader(), (int) totalCount);

    }

    private MetaType getMetaType(DynamicObject meta) {
        return MetaType.valueOf(meta.getString("type"));
    }

    /**
     * The service is called with an empty argument map, so filters are not sent to it. Instead
     * they are applied in memory by wrapping the result.
     */
    private ObjectReader<Map<String, Object>> executeApiQuery(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters) {
        Map<String, Object> data = Collections.emptyMap();
        Object result = ServiceUtil.callService(cn, meta, data, null);
        if (result instanceof ObjectReader) {
            ObjectReader<Map<String, Object>> reader = (ObjectReader<Map<String, Object>>) result;
            return createFilterReader(reader, filters);
        }
        // A collection result is wrapped in ListAsReader so it can be filtered like a reader. A
        // null result throws NullPointerException naming the service number, and any other type
        // throws IllegalArgumentException naming its class.
        if (result instanceof Collection) {
            Collection<Map<String, Object>> list = (Collection<Map<String, Object>>) result;
            return createFilterReader(new ListAsReader<Map<String, Object>>(list), filters);
        }
        if (result == null) {
            throw new NullPointerException(String.format(ResManager.loadKDString("服务（%s）的结果为空！", "DataCompInput_7", "isc-iscb-platform-core"), meta.get("number")));
        }
        throw new IllegalArgumentException(result.getClass().getName());
    }

    /**
     * Each filter row adds its left bracket, a condition and its right bracket. Between rows the
     * row's filter_link adds OR if it is exactly "OR", and AND otherwise; the last row's link is
     * never used.
     */
    private String createFilter(Schema src_table, List<Integer> types, List<Object> values, List<Map<String, Object>> filter_collection) {
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < filter_collection.size(); i++) {
            Map<String, Object> obj = filter_collection.get(i);
            filter.append(obj.get("filter_left_bracket"));
            Object value = obj.get("filter_value");
            if (isIgnoredFilterItem(value)) {
                // A "*" value becomes an always-true 1=1 instead of being dropped, so the row's
                // brackets and links still balance. Example: (a = ? OR  1=1 ).
                filter.append(" 1=1 ");
            } else {
                Column field = getFilterField(src_table, D.s(obj.get("filter_column")));
                filter.append(field.getBinding());


                //in条件支持列表及数组格式的字符串
                if (value instanceof List) {
                    handleListTypeParam(filter, values, field, (List<?>) value, types, D.s(obj.get("filter_compare")));
                } else if (isArray(value)) {
                    List<?> list = JSON.parseObject(value.toString(), List.class);
                    handleListTypeParam(filter, values, field, list, types, D.s(obj.get("filter_compare")));
                } else {
                    handleBaseTypeParam(filter, values, obj, field, value, types);
                }
            }
            filter.append(obj.get("filter_right_bracket"));
            // Example: two rows with links OR then anything give cond1 OR cond2.
            if (i < filter_collection.size() - 1) filter.append("OR".equals(obj.get("filter_link")) ? " OR " : " AND ");
        }
        // Trimming removes the padding spaces a leading or trailing 1=1 leaves behind.
        return filter.toString().trim();
    }

    /**
     * Builds the requested-field map with the value 1 for each condition field. The source primary
     * key is added when it is not already there.
     */
    private Map<String, Object> getRequireFields(List<String> conditionFields) {
        Map<String, Object> map = new HashMap<>(conditionFields.size());
        for (String field : conditionFields) {
            map.put(field, 1);
        }
        String pk = param.getDataCopyParam().getSourcePrimaryKey();
        if (pk != null) {
            //如果没有主键字段，则自动添加主键字段（避免默认值中的字段无法映射到主键上
            if (!map.containsKey(pk)) {
                map.put(pk, 1);
            }
        }
        return map;
    }

    /**
     * "*" marks a filter row that places no restriction on the data.
     */
    private static boolean isIgnoredFilterItem(Object value) {
        return "*".equals(value);
    }

    /**
     * 判断value是否为数组
     *
     * @param value
     * @return
     */
    private boolean isArray(Object value) {
        // Only strings that start with [ count as arrays here; real List values are caught before
        // this is tried.
        return value instanceof String && value.toString().startsWith("[");
    }

    private static Column getFilterField(Schema table, String filterColumn) {
        return table.getField(filterColumn);
    }

    /**
     * 拼接除集合外条件语句
     *
     * @param filter
     * @param values
     * @param obj
     * @param field
     * @param value
     * @param types
     */
    private void handleBaseTypeParam(StringBuilder filter, List<Object> values, Map<?, ?> obj, Column field, Object value, List<Integer> types) {

        CommonUtil.filterCompareHandle(filter, values, obj, field, value, types);
    }

    /**
     * 拼接集合条件语句
     *
     * @param filter
     * @param values
     * @param field
     * @param list
     * @param types
     */
    private void handleListTypeParam(StringBuilder filter, List<Object> values, Column field, List<?> list, List<Integer> types, String filter_compare) {

        // Any compare other than "not in", ignoring case, becomes "in". Example: list [1,2,3]
        // writes in (?,?,?) and adds three types and three converted values.
        String com = "not in".equalsIgnoreCase(filter_compare) ? "not in" : "in";
        filter.append(com);
        filter.append(" (");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) filter.append(',');
            filter.append('?');
            types.add(field.getSqlType());
            values.add(field.toSqlParam(list.get(i)));
        }
        filter.append(')');
    }

    private String getSqlStr(String select, String filter, String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(select);
        sb.append(" from ").append(tableName);
        // The where clause is added only when createFilter produced text, so an empty filter list
        // queries every row.
        if (filter.length() > 0) sb.append(" where ").append(filter);

        return sb.toString();
    }

    /**
     * Example: fields a, b, a, c.d with primary key id select the bindings of a, b and id. Fields
     * containing a dot are skipped, and duplicates are removed by binding.
     */
    private String createSelect(Schema tableSchema, List<String> conditionFields) {
        StringBuilder select = new StringBuilder();
        Set<String> fieldSet = new HashSet<>();


        for (String field : conditionFields) {
            //视图比对的时候有子表的字段，跳过
            if (field != null && field.indexOf('.') < 0) {
                appendColumnFormMasterTable(tableSchema, select, fieldSet, field);
            }
        }

        String primaryKeyName = tableSchema.getPrimaryKeyName();
        if (primaryKeyName != null) {
            appendColumnFormMasterTable(tableSchema, select, fieldSet, primaryKeyName);
        }

        return select.toString();
    }

    /**
     * A comma goes before every binding except the first. The set is keyed on the binding, so two
     * field names that share one column are selected only once.
     */
    private void appendColumnFormMasterTable(Schema tableSchema, StringBuilder select, Set<String> fieldSet, String src) {
        Column field = tableSchema.getField(src);
        String binding = field.getBinding();
        if (!fieldSet.contains(binding)) {
            if (fieldSet.size() > 0) {
                select.append(", ");
            }
            select.append(binding);
        }
        fieldSet.add(binding);
    }

    /**
     * Removing through the iterator avoids ConcurrentModificationException while traversing, so
     * the list passed in must be modifiable.
     */
    private void removeIgnoredItems(List<Map<String, Object>> filter) {
        Iterator<Map<String, Object>> it = filter.iterator();
        while (it.hasNext()) {
            Map<String, Object> item = it.next();
            Object value = item.get("filter_value");
            if (isIgnoredFilterItem(value)) {
                it.remove();
            }
        }
    }

    /**
     * An empty filter list returns the reader unchanged; otherwise rows pass through MarkedReader
     * with a Filter built from the filter rows.
     */
    private static ObjectReader createFilterReader(ObjectReader reader, List<Map<String, Object>> filterFields) {
        if (filterFields.size() > 0) {
            reader = new MarkedReader(reader, new Filter(filterFields));
        }
        return reader;
    }

    /**
     * Forwards to the copy parameters' dispose; call it once the comparison's readers are no
     * longer needed.
     */
    public void dispose() {
        param.getDataCopyParam().dispose();
    }
}
