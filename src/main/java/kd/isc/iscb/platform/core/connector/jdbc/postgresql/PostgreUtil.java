/*
 * Helpers that save row maps into a PostgreSQL table and build query clauses for
 * PostgreObjectReader. For saving, a batch of rows is first split into inserts and updates by
 * checking which candidate-key values already exist, with one IN query for a single key or one
 * query per row for several keys. doBatchAction then runs a batch INSERT of every table column and
 * a batch UPDATE matched on the key fields, stamping each row map with $action and adding one
 * Response per written row. createFilter and createOrderBy turn filter and sort definition maps
 * into WHERE text, with parallel lists of bound values and SQL types, and into ORDER BY text.
 */
package kd.isc.iscb.platform.core.connector.jdbc.postgresql;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class PostgreUtil {
    private static final String FIELD_FILTER_COMPARE = "filter_compare";
    private static final String PARAM_ACTION = "$action";

    /**
     * The returned reader connects and counts matching rows immediately.
     */
    public static PostgreObjectReader get(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        return new PostgreObjectReader(cn, entity, requires, filter, orderBy);
    }

    /**
     * Each batch row is indexed by its narrowed key, then one query fetches the keys already in
     * the table. Every key read back moves its row to for_update, and rows left in the map go to
     * for_insert. For example, batch keys 1, 2 and 3 with only 2 in the table give for_update [row
     * 2] and for_insert [rows 1 and 3]. Matching uses equals and hashCode between the narrowed key
     * and the first column read back.
     */
    public static void handleOneKey(ConnectionWrapper cn, Table tar_table, String key_field, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update, List<Map<String, Object>> batch) {
        Column key_column = tar_table.getField(key_field);
        Map<Object, Map<String, Object>> id_mapping = constructKeyMapping(key_field, key_column, batch);
        ObjectReader<DataRow> reader = queryExistsKeys(cn, id_mapping, tar_table, key_column);
        try {
            for (DataRow item = reader.read(); item != null; item = reader.read()) {
                Map<String, Object> data = id_mapping.remove(item.getValue(0));
                if (data != null) {
                    for_update.add(data);
                }
            }
            for_insert.addAll(id_mapping.values());
        } finally {
            reader.close();
        }
    }

    private static Map<Object, Map<String, Object>> constructKeyMapping(String key_field, Column key_column, List<Map<String, Object>> batch) {
        Map<Object, Map<String, Object>> id_mapping = new HashMap<Object, Map<String, Object>>(batch.size());
        for (Map<String, Object> data : batch) {
            Object value = data.get(key_field);
            // Keys are stored narrowed, the same form used as query parameters; a second row with
            // an equal narrowed key aborts the whole batch.
            Object dup = id_mapping.put(key_column.narrow(value), data);
            if (dup != null) {
                throw new IscBizException(String.format(ResManager.loadKDString("根据字段（%s）对目标数据进行唯一性检查，发现其中存在重复值，请修改方案中选择的候选键字段。", "PostgreUtil_10", "isc-iscb-platform-core", new Object[0]), key_field));
            }
        }
        return id_mapping;
    }

    private static ObjectReader<DataRow> queryExistsKeys(ConnectionWrapper cn, Map<Object, Map<String, Object>> id_mapping, Table tar_table, Column key_column) {
        List<Integer> types = new ArrayList<Integer>();
        // Every placeholder has the key column's type, so only the number of values must match the
        // number of placeholders.
        List<Object> values = new ArrayList<Object>(id_mapping.keySet());
        String sql = generateJudgeSQL(tar_table, key_column, id_mapping, types);
        return cn.executeQuery(sql, values, types);
    }

    private static String generateJudgeSQL(Table tar_table, Column key_column, Map<Object, Map<String, Object>> id_mapping, List<Integer> types) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append(key_column.getBinding());
        sb.append(" from ");
        sb.append(tar_table.getQuotedName());
        sb.append(" where ");
        sb.append(key_column.getBinding());
        sb.append(" in ( ");
        // One placeholder per distinct key; three keys give "in (  ? , ? , ? )".
        for (int i = 0; i < id_mapping.size(); i++) {
            if (i > 0) sb.append(',');
            types.add(key_column.getSqlType());
            sb.append(" ? ");
        }
        sb.append(')');
        return sb.toString();
    }

    public static void handleMultiKey(ConnectionWrapper connectionWrapper, Table table, List<String> judgeFieldList, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update, List<Map<String, Object>> batch) {
        List<Column> fields = getJudgeFields(table, judgeFieldList);
        // Any other wrapper type fails here with a ClassCastException; classify takes the wrapper
        // as a java.sql.Connection.
        JdbcConnectionWrapper cn = (JdbcConnectionWrapper)connectionWrapper;
        classify(cn, table, batch, fields, for_insert, for_update);
    }
    /**
     * Builds a single "select 1 ... where k1 =? and k2 =?" query and runs it once per row, so N
     * rows cost N round trips. A null scalar means no matching row, and that row goes to
     * for_insert; any result sends it to for_update. Duplicate rows in the batch are not detected
     * here.
     */
    public static void classify(Connection cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
        StringBuilder sb = new StringBuilder();
        List<Integer> types = new ArrayList<Integer>(judgeFields.size());
        sb.append("select 1");
        sb.append(" from ");
        sb.append(table.getQuotedName());
        sb.append(" where ");
        for (int i = 0; i < judgeFields.size(); i++) {
            if (i > 0) sb.append(" and ");
            types.add(judgeFields.get(i).getSqlType());
            sb.append(judgeFields.get(i).getBinding()).append(" =? ");
        }
        String sql = sb.toString();
        for (Map<String, Object> data : rows) {
            List<Object> values = new ArrayList<Object>(judgeFields.size());
            for (Column f : judgeFields) {
                // Values are looked up by column name and added in the same order as types.
                Object outerValue = data.get(f.getName());
                values.add(f.narrow(outerValue));
            }
            Object result = DbUtil.executeScalar(cn, sql, values, types);
            if (result == null) {
                for_insert.add(data);
            } else {
                for_update.add(data);
            }
        }
    }

    /**
     * Keeps the order of the given names and throws on the first name the table lacks.
     */
    private static List<Column> getJudgeFields(Table table, List<String> judgeFieldList) {
        ArrayList<Column> fields = new ArrayList<Column>();
        for (String name : judgeFieldList) {
            Column field = table.getField(name);
            if (field != null) {
                fields.add(field);
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("候选键字段（%1$s）在实体（%2$s）中不存在！", "PostgreUtil_11", "isc-iscb-platform-core", new Object[0]), name, table));
            }
        }
        return fields;
    }


    /**
     * Only _SAVE is carried out; inserts run before updates, so responseList holds the insert
     * responses first. An action name that is not a TableAction constant makes valueOf throw
     * IllegalArgumentException.
     */
    public static List<Response> doBatchAction(ConnectionWrapper cn, Table table, String action, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update, String entityName, List<String> judgeFieldList) {
        List<Response> responseList = new ArrayList<>();
        TableAction tableAction = TableAction.valueOf(action);
        switch (tableAction) {
            case _SAVE:
                batchInsert(cn, table, for_insert, responseList, entityName, judgeFieldList);
                batchUpdate(cn, table, for_update, responseList, entityName, judgeFieldList);
                return responseList;
            case _INSERT:
                throw new IscBizException(String.format(ResManager.loadKDString("操作类型%1$s不支持，仅支持%2$s", "PostgreUtil_12", "isc-iscb-platform-core", new Object[0]), TableAction._INSERT, TableAction._SAVE));
            default:
                throw new IscBizException(String.format(ResManager.loadKDString("不支持的类型：%s", "PostgreUtil_13", "isc-iscb-platform-core", new Object[0]), tableAction));
        }
    }

    private static void batchInsert(ConnectionWrapper cn, Table tar_table, List<Map<String, Object>> for_insert, List<Response> responseList, String entityName, List<String> judgeFieldList) {
        if (for_insert.size() == 0) {
            return;
        }
        // Values are bound in field-index order, one per table column, with a type for each.
        String sql = TableUtil.prepareInsertSQL(tar_table);
        List<Column> params = new ArrayList<Column>(tar_table.getFieldCount());
        List<Integer> types = new ArrayList<Integer>(tar_table.getFieldCount());
        for (int i = 0; i < tar_table.getFieldCount(); i++) {
            Column f = tar_table.getField(i);
            params.add(f);
            types.add(f.getSqlType());
        }
        List<List<Object>> batch = new ArrayList<List<Object>>(for_insert.size());
        for (Map<String, Object> data : for_insert) {
            List<Object> row = new ArrayList<Object>(params.size());
            for (Column f : params) {
                // TableUtil.getValue supplies each column's value from the row map.
                Object value = TableUtil.getValue(data, f);
                row.add(value);
            }
            batch.add(row);
        }
        cn.executeBatch(sql, batch, types);
        // Rows are stamped and answered only after executeBatch returns without throwing.
        for (Map<String, Object> data : for_insert) {
            data.put(PARAM_ACTION, SaveDataType.INSERT);
            responseList.add(new Response(null, SaveDataType.INSERT, null));
        }
    }

    private static void batchUpdate(ConnectionWrapper cn, Table tar_table, List<Map<String, Object>> for_update, List<Response> responseList, String entityName, List<String> judgeFieldList) {
        if (for_update.size() == 0) {
            return;
        }
        // The SET columns come only from the first row's keys, minus $action, the key fields and
        // primary-key columns. For example, a first row {id, code, name} with key [code] and
        // primary key id gives SET name=? WHERE code=?.
        Set<String> columns = new HashSet<>(for_update.stream().findFirst().map(Map::keySet).orElseGet(HashSet::new));
        columns.remove(PARAM_ACTION);
        columns.removeAll(judgeFieldList);
        removePrimaryKeys(columns, tar_table);
        // When nothing is left to set, rows are marked NOP, no SQL runs and no Response is added.
        if (columns.size() == 0) {
            for (Map<String, Object> data : for_update) {
                data.put(PARAM_ACTION, SaveDataType.NOP);
            }
            return;
        }
        List<Column> judgeFields = getJudgeFields(tar_table, judgeFieldList);
        // getJudgeFields has already checked that every key name exists, so with one key findField
        // finds it.
        Column judgeField = judgeFieldList.size() == 1 ? tar_table.findField(judgeFieldList.get(0)) : null;
        // The HashSet order is arbitrary, but fixing it once in this array keeps the SET
        // placeholders and the bound values in the same order.
        String[] fields = columns.toArray(new String[0]);
        // prepareUpdateSQL runs before the getField loop below, so a row key that is not a table
        // column raises the named-field error here.
        String sql = prepareUpdateSQL(judgeFields, judgeField, fields, tar_table);
        // Parameter order is the SET columns followed by the key columns, matching the
        // placeholders in the UPDATE text.
        List<Column> params = new ArrayList<Column>(fields.length + judgeFields.size());
        for (String field : fields) {
            Column f = tar_table.getField(field);
            params.add(f);
        }
        if (judgeField != null) {
            params.add(judgeField);
        } else {
            params.addAll(judgeFields);
        }
        List<List<Object>> batch = new ArrayList<List<Object>>(for_update.size());
        for (Map<String, Object> data : for_update) {
            List<Object> row = new ArrayList<Object>(params.size());
            for (Column f : params) {
                Object value = TableUtil.getValue(data, f);
                row.add(value);
            }
            batch.add(row);
        }
        List<Integer> types = new ArrayList<Integer>(params.size());
        for (Column f : params) {
            types.add(f.getSqlType());
        }
        cn.executeBatch(sql, batch, types);
        for (Map<String, Object> data : for_update) {
            data.put(PARAM_ACTION, SaveDataType.UPDATE);
            responseList.add(new Response(null, SaveDataType.UPDATE, null));
        }
    }

    /**
     * For example, fields [name, qty] with key code give "UPDATE t SET name=?,qty=? WHERE code=?";
     * several keys are joined with " and ".
     */
    private static String prepareUpdateSQL(List<Column> judgeFields, Column judgeField, String[] fields, Table tar_table) {

        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(tar_table.getQuotedName()).append(" SET ");
        for (int i = 0; i < fields.length; i++) {
            String name = fields[i];
            Column c = tar_table.getField(name);
            if (c == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("数据表（%1$s）不存在字段（%2$s）。", "PostgreUtil_14", "isc-iscb-platform-core", new Object[0]), tar_table, name));
            }
            if (i > 0) {
                sql.append(',');
            }
            sql.append(c.getBinding()).append('=').append('?');
        }
        sql.append(" WHERE ");
        if (judgeField != null) {
            sql.append(judgeField.getBinding()).append('=').append('?');
        } else {
            for (int i = 0; i < judgeFields.size(); i++) {
                if (i > 0) {
                    sql.append(" and ");
                }
                sql.append(judgeFields.get(i).getBinding()).append('=').append('?');
            }
        }
        return sql.toString();
    }

    /**
     * Primary keys are removed by column name, so they are never overwritten by the UPDATE.
     */
    private static void removePrimaryKeys(Set<String> columns, Table table) {
        for (int i = 0; i < table.getFieldCount(); i++) {
            Column c = table.getField(i);
            if (c.isPrimaryKey()) {
                columns.remove(c.getName());
            }
        }
    }


    /**
     * Each item contributes its left brackets, one condition, its right brackets and, except for
     * the last item, a link taken from that same item: " OR " only for "OR", otherwise " AND ".
     * Ignored items become 1=1 so the brackets and links around them stay balanced. For example,
     * items a (left "(", link OR) and b (right ")") give "(a-condition OR b-condition)". Values
     * and types are appended in placeholder order by the condition helpers.
     */
    static String createFilter(Schema table, List<Integer> types, List<Object> values, List<Map<String, Object>> filterList) {
        if (filterList == null) return "";
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < filterList.size(); i++) {
            Map<String, Object> obj = filterList.get(i);
            Object filterLeftBracket = obj.get("filter_left_bracket");
            filter.append(brackets(filterLeftBracket, '('));
            Object value = obj.get("filter_value");
            if (DataRetrieverApplication.isIgnoredFilterItem(value)) {
                filter.append(" 1=1 ");
            } else {
                appendCondition(table, types, values, filter, obj, value);
            }
            Object filterRightBracket = obj.get("filter_right_bracket");
            filter.append(brackets(filterRightBracket, ')'));
            if (i < filterList.size() - 1) {
                filter.append("OR".equals(obj.get("filter_link")) ? " OR " : " AND ");
            }
        }
        return filter.toString().trim();
    }

    /**
     * Only the wanted bracket character counts: "((x" with '(' gives "((", and any other
     * characters are dropped.
     */
    private static String brackets(Object value, char bracket) {
        if (value == null) return "";
        String text = value.toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == bracket) {
                sb.append(bracket);
            }
        }
        return sb.toString();
    }

    /**
     * Any mode other than asc or desc, ignoring case and surrounding spaces, yields an empty
     * string, leaving the column in the database's default order.
     */
    private static String sortMode(String mode) {
        String m = mode == null ? "" : mode.trim();
        if ("desc".equalsIgnoreCase(m)) return "DESC";
        if ("asc".equalsIgnoreCase(m)) return "ASC";
        return "";
    }

    /**
     * A List value, or a value that DataRetrieverApplication.isArray accepts (its text is parsed
     * as a JSON list), goes to the list handler; any other value goes to the single-value handler.
     */
    private static void appendCondition(Schema table, List<Integer> types, List<Object> values, StringBuilder filter, Map<String, Object> obj, Object value) {
        Column field = DataRetrieverApplication.getFilterField(table, D.s(obj.get("filter_column")));
        filter.append(field.getBinding());
        if (value instanceof List<?>) {
            DataRetrieverApplication.handleListTypeParam(filter, values, field, (List<?>) value, types, D.s(obj.get(FIELD_FILTER_COMPARE)));
        } else if (DataRetrieverApplication.isArray(value)){
            List<?> list = JSON.parseObject(value.toString(), List.class);
            DataRetrieverApplication.handleListTypeParam(filter, values, field, list, types, D.s(obj.get(FIELD_FILTER_COMPARE)));
        }else {
            DataRetrieverApplication.handleBaseTypeParam(filter, values, D.s(obj.get(FIELD_FILTER_COMPARE)), field, value, types);
        }
    }

    /**
     * Items are joined by ", ", and each field name must exist in the table. For example, f1 desc
     * and f2 with no mode give "f1 DESC, f2 " (using the columns' bindings).
     */
    static String createOrderBy(Schema table, List<Map<String, String>> sortList) {

        if (sortList == null) return "";
        StringBuilder sort = new StringBuilder();
        for (int i = 0; i < sortList.size(); i++) {
            if (i > 0) sort.append(", ");
            Map<String, String> map = sortList.get(i);
            String sort_field = D.s(map.get("sort_field"));
            Column field = table.getField(sort_field);
            sort.append(field.getBinding());
            sort.append(' ');
            String filter_mode = D.s(map.get("sort_mode"));
            sort.append(sortMode(filter_mode));
        }
        return sort.toString();
    }

}
