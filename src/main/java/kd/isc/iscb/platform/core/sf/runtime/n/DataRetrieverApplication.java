/*
 * Runs a flow node that reads data through a connection built from a metadata record and stores
 * what it reads in a flow variable. invoke picks a path from the record's type. Entity reads build
 * required-field, filter and sort lists for ConnectionManager.query. Table and view reads assemble
 * a parameterized SQL string from select, where and order by parts. Query types call a service
 * with named parameters. Filter and parameter values may be ExprGetter expressions evaluated
 * against the current execution, a filter value of "*" drops that condition, and is_array decides
 * whether the variable receives a list or at most one row.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.api.IntegrateObjectApiDispatcher;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.data.ValueRange;

/**
 * 查询数据实体（单/列表）
 */
public class DataRetrieverApplication implements Application {

    private static final String SORT_FIELD = "sort_field";
    private static final String SORT_MODE = "sort_mode";

    private static final String LIKE = "like";
    private static final String NOT_LIKE = "not like";

    private static final String FILTER_LINK = "filter_link";
    private static final String FILTER_RIGHT_BRACKET = "filter_right_bracket";
    private static final String FILTER_LEFT_BRACKET = "filter_left_bracket";
    private static final String FILTER_VALUE = "filter_value";
    private static final String FILTER_COMPARE = "filter_compare";
    private static final String FILTER_COLUMN = "filter_column";

    /**
     * Metadata record read for type, table_name, full_name, number and the prop_entryentity
     * property rows.
     */
    private DynamicObject metaSchema;
    private String assignmentVar;
    private List<Map<String, Object>> fieldList;
    private List<Map<String, Object>> filterList;
    private List<Map<String, Object>> sortList;
    private List<Map<String, Object>> paramList;
    /**
     * When false, more than one result row raises an error and the variable receives the single
     * row or null.
     */
    private boolean is_array;
    /**
     * When true, getResult converts DataRow rows to maps; rows of other types are kept as read.
     */
    private boolean result_is_Map;

    public DataRetrieverApplication(DynamicObject metaSchema, String assignmentVar, List<Map<String, Object>> fieldList, List<Map<String, Object>> filterList, List<Map<String, Object>> sortList, List<Map<String, Object>> paramList, boolean isArray, boolean result_is_Map) {
        this.metaSchema = metaSchema;
        this.assignmentVar = assignmentVar;
        this.fieldList = fieldList;
        this.filterList = filterList;
        this.sortList = sortList;
        this.paramList = paramList;
        this.is_array = isArray;
        this.result_is_Map = result_is_Map;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        String title = e.getDefine().getTitle();
        // The stored type text must match a MetaType constant name exactly, otherwise valueOf
        // throws before any connection is opened.
        MetaType metaType = MetaType.valueOf(metaSchema.getString("type"));
        Object result = null;
        // try-with-resources closes the connection after the handler returns; getResult has
        // already read every row and closed its reader by then.
        try (ConnectionWrapper cn = IntegrateObjectApiDispatcher.createConnection(metaSchema)) {
            switch (metaType) {
                case ENTITY:
                    result = handleEntity(cn, e, title);
                    break;
                case TABLE:
                case VIEW:
                    result = handleSql(cn, e, title);
                    break;
                case QUERY:
                    result = handleApi(cn, e, title);
                    break;
                default:
                    throw new IscBizException(String.format(ResManager.loadKDString("%1$s: 不支持的类型：%2$s", "DataRetrieverApplication_8", "isc-iscb-platform-core"), title, metaType.name()));
            }

        }
        // Reached only when the handler succeeds, so on any exception the variable keeps its
        // previous value.
        e.set(assignmentVar, result);
    }

    private Object handleSql(ConnectionWrapper cn, Execution e, String title) {
        // 设置select和where以及order
        String metaType = metaSchema.getString("type");
        String tableName;
        Schema schema;
        // A table is addressed by its quoted name, while a view's SQL is wrapped as a derived
        // table aliased ISC_SOURCE_VIEW, so the same select, filter and order code serves both.
        if (MetaType.TABLE.name().equals(metaType)) {
            tableName = D.s(metaSchema.get("table_name"));
            schema = ConnectionManager.getTable(cn, tableName);
            tableName = schema.getQuotedName();
        } else { // View
            schema = ViewUtil.getSchema(metaSchema, cn);
            tableName = "(" + ViewUtil.getSQL(metaSchema) + ") ISC_SOURCE_VIEW ";
        }
        String select = createSelect(schema);
        // createFilter fills types and values in parallel, one entry per ? placeholder in the
        // order they appear, and executeQuery binds them by position.
        List<Integer> types = new ArrayList<Integer>();
        List<Object> values = new ArrayList<Object>();
        String filter = createFilter(schema, types, values, e);
        String orderBy = createOrderBy(schema);
        // 组装SQL
        String sql = getSqlStr(select, filter, orderBy, tableName);

        ObjectReader<DataRow> reader = cn.executeQuery(sql, values, types);
        return getResult(reader, title);
    }

    private Object handleApi(ConnectionWrapper cn, Execution e, String title) {
        // Parameter rows without a name are skipped, and each value is evaluated against the
        // execution first when it is an expression.
        Map<String, Object> data = new HashMap<String, Object>(paramList.size());
        for (Map<String, Object> map : paramList) {
            String paramName = D.s(map.get("param_name"));
            if (paramName == null) {
                continue;
            }
            Object paramValue = getValue(e, map.get("param_value"));
            data.put(paramName, paramValue);
        }

        // 调用
        Object result = ServiceUtil.callService(cn, metaSchema, data, null);
        // A reader result goes through getResult, which applies the row-count and size limits.
        if (result instanceof ObjectReader) {
            return getResult((ObjectReader) result, title);
        }

        // 结果类型判断
        if (!is_array && result instanceof Collection) {
            Collection<?> collection = (Collection<?>) result;
            if (collection.size() > 1) {
                throw new IscBizException(String.format(ResManager.loadKDString("%1$s: 赋值的流程变量（%2$s）的不是多值，而实际取数有多行。", "DataRetrieverApplication_9", "isc-iscb-platform-core"), title, assignmentVar));
            }
            Iterator<?> iterator = collection.iterator();
            if (iterator.hasNext()) {
                return iterator.next();
            }
            return null;
        }

        // 判断结果大小是否超过限制
        QueryList.checkTotalBytes(result);
        return result;
    }

    private Object handleEntity(ConnectionWrapper cn, Execution e, String title) {
        // 解析实体和参数，并取出取数配置参数
        String entity = metaSchema.getString("full_name");
        Map<String, Object> requires = prepareRequires();
        List<Map<String, Object>> filter = prepareFilter(e);
        List<Map<String, String>> orderBy = prepareOrderBy();

        // 取数
        ObjectReader<Map<String, Object>> reader = ConnectionManager.query(cn, entity, requires, filter, orderBy);
        return getResult(reader, title);
    }

    /**
     * Builds a sorted map of fields to request: plain names map to 1, dotted names are split into
     * a path and passed to SQLUtil.addEntryProperty, and every filter column is added so its value
     * is read back.
     */
    private Map<String, Object> prepareRequires() {
        Map<String, Object> requires = new TreeMap<String, Object>();
        for (Map<String, Object> map : fieldList) {
            String readerField = D.s(map.get("reader_field"));
            if (readerField == null) {
                continue;
            }
            if (readerField.indexOf('.') < 0) {
                requires.put(readerField, 1);
            } else {
                String[] path = readerField.split("\\.");
                SQLUtil.addEntryProperty(requires, path);
            }
        }
        for (Map<String, Object> map : filterList) {
            String filterColumn = D.s(map.get("filter_column"));
            if (filterColumn != null) {
                requires.put(filterColumn, 1);
            }
        }

        // 添加主键字段
        String pk = getPrimaryKey();
        if (pk != null && !requires.containsKey(pk)) {
            requires.put(pk, 1);
        }
        return requires;
    }

    /**
     * Returns the prop_name of the only row flagged is_primary_key, or null when none is flagged
     * or when a second flagged row is met.
     */
    private String getPrimaryKey() {
        String pk = null;
        for (DynamicObject item : metaSchema.getDynamicObjectCollection("prop_entryentity")) {
            if (item.getBoolean("is_primary_key")) {
                if (pk == null) {
                    pk = D.s(item.get("prop_name"));
                } else {
                    // 主键字段超过1个时不返回主键
                    return null;
                }
            }
        }
        return pk;
    }

    /**
     * Turns configured filter rows into query filter items: rows without a column are skipped,
     * values are evaluated and null-checked, ranges are expanded into two items, and items whose
     * value is "*" are removed last.
     */
    private List<Map<String, Object>> prepareFilter(Execution e) {
        List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>(filterList.size());
        for (Map<String, Object> map : filterList) {
            Object filterColumn = map.get(FILTER_COLUMN);
            if (filterColumn == null) {
                continue;
            }

            Object compare = map.get(FILTER_COMPARE);
            Object filterValue = getValue(e, map.get(FILTER_VALUE));
            // check值
            checkFilterValue(filterColumn, compare, filterValue);
            if (filterValue instanceof ValueRange) {
                handleValueRange(filter, map, filterColumn, (ValueRange) filterValue);
                continue;
            }

            Map<String, Object> item = new HashMap<String, Object>();
            item.put(FILTER_LEFT_BRACKET, map.get(FILTER_LEFT_BRACKET));
            item.put(FILTER_COLUMN, filterColumn);
            item.put(FILTER_COMPARE, compare);
            item.put(FILTER_VALUE, filterValue);
            item.put(FILTER_RIGHT_BRACKET, map.get(FILTER_RIGHT_BRACKET));
            item.put(FILTER_LINK, map.get(FILTER_LINK));
            filter.add(item);
        }
        return removeIgnoredItems(filter);
    }

    /**
     * 过滤值为空时，并且比较运算符不为“是否为空”“不为空”时，需要提示异常
     */
    public static void checkFilterValue(Object filterColumn, Object compare, Object filterValue) {
        // A null value is accepted only for the IS_NULL and IS_NOT_NULL comparisons.
        if (filterValue == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
            throw new IscBizException(String.format(ResManager.loadKDString("条件字段(%s)没有设置比较值！", "DataRetrieverApplication_10", "isc-iscb-platform-core"), filterColumn));
        }
    }

    // 区间
    private void handleValueRange(List<Map<String, Object>> filter, Map<String, Object> map, Object filterColumn, ValueRange value) {
        ValueRange range = value;
        // 下界限
        Map<String, Object> item = new HashMap<String, Object>(5);
        String leftBracket = D.s(map.get(FILTER_LEFT_BRACKET));
        String rightBracket = D.s(map.get(FILTER_RIGHT_BRACKET));
        item.put(FILTER_LEFT_BRACKET, leftBracket == null ? "(" : "(" + leftBracket);
        item.put(FILTER_COLUMN, filterColumn);
        item.put(FILTER_COMPARE, ">=");
        item.put(FILTER_VALUE, range.getLBound());
        item.put(FILTER_LINK, "AND");
        filter.add(item);
        // 上界限
        item = new HashMap<String, Object>(5);
        item.put(FILTER_COLUMN, filterColumn);
        item.put(FILTER_COMPARE, "<=");
        item.put(FILTER_VALUE, range.getUBound());
        item.put(FILTER_RIGHT_BRACKET, rightBracket == null ? ")" : rightBracket + ")");
        item.put(FILTER_LINK, map.get(FILTER_LINK));
        filter.add(item);
    }

    /**
     * 移除忽略条件（*）
     */
    public static List<Map<String, Object>> removeIgnoredItems(List<Map<String, Object>> filter) {
        // Removal goes through the iterator so the list can shrink while it is walked.
        Iterator<Map<String, Object>> it = filter.iterator();
        while (it.hasNext()) {
            Map<String, Object> item = it.next();
            Object value = item.get(FILTER_VALUE);

            if (isIgnoredFilterItem(value)) {
                it.remove();
            }
        }
        return filter;
    }

    /**
     * Only the exact string "*" marks a condition to ignore.
     */
    public static boolean isIgnoredFilterItem(Object value) {
        return "*".equals(value);
    }

    /**
     * Sort rows without a field are skipped; the mode is copied as text and may be null.
     */
    private List<Map<String, String>> prepareOrderBy() {
        List<Map<String, String>> orderBy = new ArrayList<Map<String, String>>(sortList.size());
        for (Map<String, Object> map : sortList) {
            String sortField = D.s(map.get(SORT_FIELD));
            if (sortField == null) {
                continue;
            }
            Map<String, String> item = new HashMap<String, String>(2);
            item.put(SORT_FIELD, sortField);
            item.put(SORT_MODE, D.s(map.get(SORT_MODE)));
            orderBy.add(item);
        }
        return orderBy;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Object getResult(ObjectReader reader, String title) {
        List<Object> rowList = new ArrayList<Object>();
        try {
            long size = 0;
            Object row = reader.read();
            while (row != null) {
                // A second row for a single-value variable raises an error before it is added.
                if (!is_array && rowList.size() > 0) {
                    throw new IscBizException(String.format(ResManager.loadKDString("%1$s: 赋值的流程变量（%2$s）的不是多值，而实际取数有多行。", "DataRetrieverApplication_9", "isc-iscb-platform-core"), title, assignmentVar));
                }
                int threshold = QueryList.getResultSetMaxSize();
                if (size > threshold) {
                    throw new IscBizException(String.format(ResManager.loadKDString("服务流程的查询内容超过了上限“%s字符”。建议解决办法：调整服务流程设计，减少流程变量中存放的内容；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。", "DataRetrieverApplication_11", "isc-iscb-platform-core"), threshold));
                }
                if (result_is_Map && row instanceof DataRow) {
                    row = ((DataRow) row).toMap();
                }
                rowList.add(row);
                IscRuntimeInfo.get().incDataCopyReadTotalCount();
                size += DbUtil.getObjectSize(row);
                row = reader.read();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        // With is_array false, one row yields that row and no rows yield null; with is_array true
        // the list is returned even when empty.
        return is_array ? rowList : (rowList.size() > 0 ? rowList.get(0) : null);
    }

    /**
     * Builds the select list from undotted reader fields only, then adds the table's primary key;
     * fields are resolved to their column bindings and each binding appears once.
     */
    private String createSelect(Schema tableSchema) {
        StringBuilder select = new StringBuilder();
        Set<String> fieldSet = new HashSet<String>();
        for (Map<String, Object> map : fieldList) {
            String readerField = D.s(map.get("reader_field"));
            if (readerField != null && readerField.indexOf('.') < 0) {
                appendColumnFormMasterTable(tableSchema, select, fieldSet, readerField);
            }
        }

        // 添加主表主键
        String primaryKeyName = tableSchema.getPrimaryKeyName();
        if (primaryKeyName != null) {
            appendColumnFormMasterTable(tableSchema, select, fieldSet, primaryKeyName);
        }
        return select.toString();
    }

    /**
     * Looks the field up in the schema and appends its binding, adding ", " before every binding
     * but the first; e.g. fields a, b, a give "A, B" when a and b bind to A and B.
     */
    public static void appendColumnFormMasterTable(Schema tableSchema, StringBuilder select, Set<String> fieldSet, String readerField) {
        Column field = tableSchema.getField(readerField);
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
     * For each filter row appends its left bracket, its condition and its right bracket, then the
     * row's link to join it with the next row; any link other than "OR" becomes AND, and the last
     * row's link is not written.
     */
    private String createFilter(Schema table, List<Integer> types, List<Object> values, Execution e) {
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < filterList.size(); i++) {
            Map<String, Object> obj = filterList.get(i);

            Object filterLeftBracket = obj.get(FILTER_LEFT_BRACKET);
            filter.append(filterLeftBracket == null ? "" : filterLeftBracket);

            Object value = getValue(e, obj.get(FILTER_VALUE));
            // An ignored condition becomes 1=1 so the surrounding brackets and links still form
            // valid SQL.
            if (isIgnoredFilterItem(value)) {
                // 忽略条件
                filter.append(" 1=1 ");
            } else {
                Column field = getFilterField(table, D.s(obj.get(FILTER_COLUMN)));
                filter.append(field.getBinding());
                // A list value becomes an in or not in clause, and a string starting with "[" is
                // first parsed as a JSON array for the same treatment.
                if (value instanceof List) {
                    handleListTypeParam(filter, values, field, (List<?>) value, types, D.s(obj.get(FILTER_COMPARE)));
                } else if (isArray(value)) {
                    List<?> list = JSON.parseObject(value.toString(), List.class);
                    handleListTypeParam(filter, values, field, list, types, D.s(obj.get(FILTER_COMPARE)));
                } else {
                    handleBaseTypeParam(filter, values, D.s(obj.get(FILTER_COMPARE)), field, value, types);
                }
            }

            Object filterRightBracket = obj.get(FILTER_RIGHT_BRACKET);
            filter.append(filterRightBracket == null ? "" : filterRightBracket);
            if (i < filterList.size() - 1) {
                filter.append("OR".equals(obj.get(FILTER_LINK)) ? " OR " : " AND ");
            }
        }
        // An empty result makes getSqlStr leave out the where clause.
        return filter.toString().trim();
    }

    /**
     * Evaluates an ExprGetter against the execution; any other value, including null, is returned
     * unchanged.
     */
    public static Object getValue(Execution e, Object value) {
        if (value instanceof ExprGetter) {
            ExprGetter exprGetter = (ExprGetter) value;
            value = exprGetter.get(e);
        }
        return value;
    }

    public static void handleListTypeParam(StringBuilder filter, List<Object> values, Column field, List<?> list, List<Integer> types, String filterCompare) {
        // Any comparison other than "not in" (ignoring case) gives in; e.g. a list [1, 2, 3]
        // appends in (?,?,?) and adds three types and three converted values.
        String com = "not in".equalsIgnoreCase(filterCompare) ? "not in" : "in";
        filter.append(com);
        filter.append(" (");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                filter.append(',');
            }
            filter.append('?');
            types.add(field.getSqlType());
            values.add(field.toSqlParam(list.get(i)));
        }
        filter.append(')');
    }

    public static void handleBaseTypeParam(StringBuilder filter, List<Object> values, String filterCompare, Column field, Object value, List<Integer> types) {
        // The value is passed through ExprEvaluator.calc before use.
        value = ExprEvaluator.calc(value, null, null, null);
        // 字符串的模糊查询连接参数
        filter.append(' ');
        // The pattern comparisons append like or not like and add the value joined with %
        // wildcards as text; e.g. CONTAINS with ab binds %ab%.
        switch (filterCompare) {
            case "STARTS_WITH":
                filter.append("like");
                values.add(value + "%");
                types.add(field.getSqlType());
                break;
            case "CONTAINS":
                filter.append("like");
                values.add(("%" + value + "%"));
                types.add(field.getSqlType());
                break;
            case "ENDS_WITH":
                filter.append("like");
                values.add(("%" + value));
                types.add(field.getSqlType());
                break;
            case "NOT_STARTS_WITH":
                filter.append("not like");
                values.add(value + "%");
                types.add(field.getSqlType());
                break;
            case "NOT_CONTAINS":
                filter.append("not like");
                values.add(("%" + value + "%"));
                types.add(field.getSqlType());
                break;
            case "NOT_ENDS_WITH":
                filter.append("not like");
                values.add(("%" + value));
                types.add(field.getSqlType());
                break;
            // Null tests return before the placeholder is appended, so no type or value is added
            // and the two lists stay aligned with the ? marks.
            case "IS_NULL":
                filter.append("is null");
                return;
            case "IS_NOT_NULL":
                filter.append("is not null");
                return;
            // Any other comparison text is written as the SQL operator itself, e.g. = or >=, and
            // the value is converted by the column.
            default:
                filter.append(filterCompare);
                values.add(field.toSqlParam(value));
                types.add(field.getSqlType());
                break;
        }
        filter.append(" ? ");
    }

    /**
     * Only a String whose text begins with "[" counts; leading spaces or non-String values do not.
     */
    public static boolean isArray(Object value) {
        return value instanceof String && value.toString().startsWith("[");
    }

    public static Column getFilterField(Schema table, String filterColumn) {
        return table.getField(filterColumn);
    }

    /**
     * Joins each sort row's column binding and mode with ", ".
     */
    private String createOrderBy(Schema table) {
        StringBuilder sort = new StringBuilder();
        for (int i = 0; i < sortList.size(); i++) {
            if (i > 0) {
                sort.append(", ");
            }
            Map<String, Object> map = sortList.get(i);
            String sort_field = D.s(map.get(SORT_FIELD));
            Column field = table.getField(sort_field);
            sort.append(field.getBinding());
            sort.append(' ');
            String filter_mode = D.s(map.get(SORT_MODE));
            sort.append(filter_mode);
        }
        return sort.toString();
    }

    /**
     * Example: select A, B, from T, filter A = ? and sort B desc give select A, B from T where A =
     * ? order by B desc; empty filter or sort drops that clause.
     */
    public static String getSqlStr(String select, String filter, String sort, String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(select);
        sb.append(" from ");
        sb.append(tableName);
        if (filter.length() > 0) {
            sb.append(" where ");
            sb.append(filter);
        }
        if (sort.length() > 0) {
            sb.append(" order by ");
            sb.append(sort);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Identifies the node by the metadata record's number.
        return "DataRetrieverApplication：" + metaSchema.getString("number");
    }

}
