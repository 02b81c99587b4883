/*
 * Writes one bill, a main row plus entry rows, into database tables through a JDBC Connection.
 * doAction first looks up an existing main-row primary key using the candidate keys in
 * judgeFields["$"]. It then chooses delete, insert, update or no-op according to the requested
 * TableAction. insertBill and updateBill write the main row, and saveEntries then writes each
 * supplied entry list, stamping the main id into each row's master column. Columns are matched
 * against data by exact name first, then case-insensitively. All SQL uses ? placeholders, with
 * values and SQL types collected in parallel lists for DbUtil.
 */
package kd.isc.iscb.util.connector;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;

/**
 * 按表结构写数据：生成 INSERT/UPDATE/查询语句，按候选键判断新增或更新，连同分录表一起保存或删除。
 * <p>
 * data 中的键为列名，分录数据放在键为分录标识的 List 中；judgeFields 中 "$" 为主表候选键，其余键为分录标识。
 */
public final class TableUtil {

	/**
	 * Key in judgeFields that holds the main table's candidate key columns.
	 */
	private static final String MAIN = "$";
	/**
	 * Flag key that a caller may put in the first row of a batch; useStrict reads it.
	 */
	private static final String STRICT = "$strict";

	private TableUtil() {
	}

	// ---------------------------------------------------------------- 整单操作

	public static Response doAction(Connection cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		// Only the first action name counts, and no actions means _SAVE; valueOf needs the exact
		// constant name, so "_SAVE" works but "SAVE" throws IllegalArgumentException.
		TableAction action = actions == null || actions.isEmpty() ? TableAction._SAVE : TableAction.valueOf(actions.get(0));
		return doAction(cn, data, mainTable, entryTables, judgeFields, action);
	}

	public static Response doAction(Connection cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, TableAction action) {
		// Null entry tables are treated as none, so the later loops need no null checks.
		if (entryTables == null) {
			entryTables = Collections.emptyMap();
		}
		List<String> mainKeys = judgeFields == null ? null : judgeFields.get(MAIN);
		// Without main candidate keys the lookup uses the primary key value from data, so a row
		// that lacks its primary key is treated as new.
		Object id = queryPrimaryKey(data, mainTable, null, mainKeys, cn);
		switch (action) {
		case _DELETE:
			if (id == null) {
				// The reason text is written back into the caller's data map, so the caller can
				// see why the row was skipped.
				data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "TableUtil_0", "isc-iscb-util"));
				return new Response(null, SaveDataType.NOP, null);
			}
			// Entry rows are deleted before the main row, matching each entry table's master
			// column to the main id.
			deleteEntries(cn, entryTables, id);
			deleteByPrimaryKey(cn, mainTable, id);
			return new Response(toStr(id), SaveDataType.DELETE, null);
		case _INSERT:
			if (id != null) {
				data.put("$reason", ResManager.loadKDString("数据在目标中已存在，仅新增时忽略。", "TableUtil_1", "isc-iscb-util"));
				return new Response(toStr(id), SaveDataType.NOP, null);
			}
			return insertBill(cn, data, mainTable, entryTables, judgeFields, mainKeys);
		case _UPDATE:
			if (id == null) {
				data.put("$reason", ResManager.loadKDString("数据在目标中不存在，仅更新时忽略。", "TableUtil_2", "isc-iscb-util"));
				return new Response(null, SaveDataType.NOP, null);
			}
			return updateBill(cn, data, mainTable, entryTables, judgeFields, id);
		case _SAVE:
		// _UPSERT takes the same per-row path as _SAVE here: insert when no existing key was
		// found, otherwise update.
		case _UPSERT:
			if (id == null) {
				return insertBill(cn, data, mainTable, entryTables, judgeFields, mainKeys);
			}
			return updateBill(cn, data, mainTable, entryTables, judgeFields, id);
		default:
			throw new IscBizException(String.format(
					ResManager.loadKDString("不支持的类型：%s", "TableUtil_3", "isc-iscb-util"), action));
		}
	}

	private static Response insertBill(Connection cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> mainKeys) {
		// Inserts first, then finds the new id: from data when it carries the primary key,
		// otherwise by re-querying with the candidate keys; if neither yields a value, entries
		// receive a null master value.
		insert(cn, mainTable, data);
		Object id = getPrimaryKeyValue(data, mainTable);
		if (id == null) {
			id = queryPrimaryKey(data, mainTable, null, mainKeys, cn);
		}
		Map<String, String> mappings = saveEntries(cn, data, entryTables, judgeFields, id);
		return new Response(toStr(id), SaveDataType.INSERT, mappings);
	}

	private static Response updateBill(Connection cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, Object id) {
		// Requires a single-column primary key; getSinglePrimaryKey throws otherwise.
		Column pk = getSinglePrimaryKey(mainTable);
		List<Column> fields = new ArrayList<Column>();
		// Only columns present in data are updated; the primary key is left out of SET because it
		// forms the WHERE condition.
		for (Column c : selectColumns(mainTable, data)) {
			if (!c.isPrimaryKey()) {
				fields.add(c);
			}
		}
		// When data holds no non-key column the main UPDATE is skipped, but entries are still
		// saved.
		if (!fields.isEmpty()) {
			List<Column> where = Collections.singletonList(pk);
			List<Object> values = new ArrayList<Object>(fields.size() + 1);
			List<Integer> types = new ArrayList<Integer>(fields.size() + 1);
			addParams(data, fields, values, types);
			// The id is appended last to match the trailing WHERE pk=? placeholder.
			values.add(pk.toSqlParam(id));
			types.add(pk.getSqlType());
			DbUtil.executeUpdate(cn, prepareUpdateSQL(mainTable, fields, where), values, types);
		}
		Map<String, String> mappings = saveEntries(cn, data, entryTables, judgeFields, id);
		// Reports UPDATE if any main column was written or any entry list was supplied, otherwise
		// NOP; it does not compare old and new values.
		boolean changed = !fields.isEmpty() || hasEntries(data, entryTables);
		return new Response(toStr(id), changed ? SaveDataType.UPDATE : SaveDataType.NOP, mappings);
	}

	private static boolean hasEntries(Map<String, Object> data, Map<String, Pair<Table, String>> entryTables) {
		for (String name : entryTables.keySet()) {
			if (data.get(name) instanceof List) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保存分录：有分录候选键时逐行新增或更新，否则先删除该单据的全部分录再新增。返回 分录标识[行号] -> 分录 id
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String> saveEntries(Connection cn, Map<String, Object> data,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, Object id) {
		Map<String, String> mappings = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Pair<Table, String>> e : entryTables.entrySet()) {
			// Entry lists absent from data leave their tables untouched.
			Object rows = data.get(e.getKey());
			if (!(rows instanceof List)) {
				continue;
			}
			Table table = e.getValue().getA();
			String master = e.getValue().getB();
			List<String> keys = judgeFields == null ? null : judgeFields.get(e.getKey());
			// Without entry candidate keys, all of this bill's entry rows are deleted and the list
			// is reinserted, so old entry ids are not kept.
			if (keys == null || keys.isEmpty()) {
				deleteByField(cn, table, table.getField(master), id);
			}
			int index = 0;
			for (Object item : (List<Object>) rows) {
				if (!(item instanceof Map)) {
					continue;
				}
				Map<String, Object> row = (Map<String, Object>) item;
				// Writes the main id into the row's master column, changing the caller's map; the
				// lookup and insert below then include it.
				row.put(table.getField(master).getName(), id);
				// The existing-row lookup uses the entry keys plus the master column, which limits
				// matches to this bill.
				Object entryId = keys == null || keys.isEmpty() ? null : queryPrimaryKey(row, table, master, keys, cn);
				if (entryId == null) {
					insert(cn, table, row);
					// After an insert the id is read from the row itself; if the row has no
					// primary key value, no mapping is recorded.
					entryId = getPrimaryKeyValue(row, table);
				} else {
					// Updates a copy carrying the found primary key, so the caller's row keeps its
					// own key value.
					Map<String, Object> copy = new LinkedHashMap<String, Object>(row);
					copy.put(getSinglePrimaryKey(table).getName(), entryId);
					update(cn, table, copy);
				}
				if (entryId != null) {
					// The mapping key is the entry name plus the position among Map items; non-map
					// elements are skipped without counting, e.g. [map, "x", map] gives lines[0]
					// and lines[1].
					mappings.put(e.getKey() + "[" + index + "]", toStr(entryId));
				}
				index++;
			}
		}
		// Returns null rather than an empty map when nothing was mapped.
		return mappings.isEmpty() ? null : mappings;
	}

	private static void deleteEntries(Connection cn, Map<String, Pair<Table, String>> entryTables, Object id) {
		// Clears each configured entry table for this id, whether or not data lists that entry.
		for (Pair<Table, String> entry : entryTables.values()) {
			Table table = entry.getA();
			deleteByField(cn, table, table.getField(entry.getB()), id);
		}
	}

	private static int deleteByPrimaryKey(Connection cn, Table table, Object id) {
		return deleteByField(cn, table, getSinglePrimaryKey(table), id);
	}

	private static int deleteByField(Connection cn, Table table, Column field, Object value) {
		String sql = "DELETE FROM " + table.getQuotedName() + " WHERE " + field.getBinding() + "=?";
		return DbUtil.executeUpdate(cn, sql, Collections.singletonList(field.toSqlParam(value)),
				Collections.singletonList(field.getSqlType()));
	}

	/**
	 * 按候选键（分录还要加上指向主表的列 master）查询目标中已有数据的主键值，不存在时返回 null
	 */
	public static Object queryPrimaryKey(Map<String, Object> data, Table table, String master, List<String> judgeFields,
			Connection cn) {
		// Throws when the table has no single primary key, even if candidate keys are given,
		// because the query selects that key.
		Column pk = getSinglePrimaryKey(table);
		List<Column> where = new ArrayList<Column>();
		if (judgeFields == null || judgeFields.isEmpty()) {
			where.add(pk);
		} else {
			for (String name : judgeFields) {
				where.add(table.getField(name));
			}
		}
		// For entry tables the master column is added unless it is already one of the keys, so the
		// match stays within one bill.
		if (master != null) {
			Column m = table.getField(master);
			if (!where.contains(m)) {
				where.add(m);
			}
		}
		List<Object> values = new ArrayList<Object>(where.size());
		List<Integer> types = new ArrayList<Integer>(where.size());
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(pk.getBinding()).append(" FROM ").append(table.getQuotedName()).append(" WHERE ");
		for (int i = 0; i < where.size(); i++) {
			Column c = where.get(i);
			Object value = getValue(data, c);
			// A null primary-key value means the row cannot exist yet, so null is returned without
			// a query; a null candidate value becomes IS NULL with no parameter, e.g. [code, org]
			// with org null gives code=? AND org IS NULL.
			if (value == null) {
				if (c == pk) {
					return null;
				}
				if (i > 0) {
					sql.append(" AND ");
				}
				sql.append(c.getBinding()).append(" IS NULL");
				continue;
			}
			if (i > 0) {
				sql.append(" AND ");
			}
			sql.append(c.getBinding()).append("=?");
			values.add(value);
			types.add(c.getSqlType());
		}
		// values and types hold only the non-null columns, in placeholder order.
		List<DataRow> rows = DbUtil.executeList(cn, sql.toString(), values, types);
		if (rows.isEmpty()) {
			return null;
		}
		// More than one match means the keys do not identify a single row, so the write is refused
		// instead of picking one.
		if (rows.size() > 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("表（%1$s）中按候选键（%2$s）找到多条数据。",
					"TableUtil_4", "isc-iscb-util"), table.getName(), judgeFields));
		}
		return rows.get(0).getValue(0);
	}

	// ---------------------------------------------------------------- 单行

	/**
	 * 按主键更新 data 中给出的其他列，返回是否更新到了数据
	 */
	public static boolean update(Connection cn, Table table, Map<String, Object> data) {
		// Unlike updateBill this accepts composite primary keys: every key column goes into WHERE.
		List<Column> keys = new ArrayList<Column>();
		List<Column> fields = new ArrayList<Column>();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			if (c.isPrimaryKey()) {
				keys.add(c);
			}
		}
		if (keys.isEmpty()) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("表（%s）没有主键。", "TableUtil_5", "isc-iscb-util"), table.getName()));
		}
		for (Column c : selectColumns(table, data)) {
			if (!c.isPrimaryKey()) {
				fields.add(c);
			}
		}
		// With nothing to set, reports whether a row with these key values exists instead of
		// running an UPDATE.
		if (fields.isEmpty()) {
			return queryPrimaryKey(data, table, null, names(keys), cn) != null;
		}
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();
		// SET parameters come first, then key parameters, matching the placeholder order from
		// prepareUpdateSQL.
		addParams(data, fields, values, types);
		addParams(data, keys, values, types);
		return DbUtil.executeUpdate(cn, prepareUpdateSQL(table, fields, keys), values, types) > 0;
	}

	/**
	 * 新增一行，只写 data 中给出的列
	 */
	public static int insert(Connection cn, Table table, Map<String, Object> data) {
		// Only table columns present in data are inserted; other keys in data are ignored, and
		// omitted columns get the database's defaults.
		List<Column> fields = selectColumns(table, data);
		if (fields.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据中没有表（%s）的字段。", "TableUtil_6",
					"isc-iscb-util"), table.getName()));
		}
		List<Object> values = new ArrayList<Object>(fields.size());
		List<Integer> types = new ArrayList<Integer>(fields.size());
		addParams(data, fields, values, types);
		return DbUtil.executeUpdate(cn, prepareInsertSQL(table, names(fields)), values, types);
	}

	// ---------------------------------------------------------------- SQL

	/**
	 * 所有列的 INSERT 语句（参数按列顺序）
	 */
	public static String prepareInsertSQL(Table table) {
		// Placeholders follow table column order, so callers must bind values in that same order.
		List<String> fields = new ArrayList<String>(table.getFieldCount());
		for (int i = 0; i < table.getFieldCount(); i++) {
			fields.add(table.getField(i).getName());
		}
		return prepareInsertSQL(table, fields);
	}

	/**
	 * 指定列的 INSERT 语句（参数按 fields 顺序）
	 */
	public static String prepareInsertSQL(Table table, List<String> fields) {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(table.getQuotedName()).append(" (");
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sql.append(',');
			}
			sql.append(table.getField(fields.get(i)).getBinding());
		}
		sql.append(") VALUES (");
		for (int i = 0; i < fields.size(); i++) {
			sql.append(i > 0 ? ",?" : "?");
		}
		sql.append(')');
		return sql.toString();
	}

	private static String prepareUpdateSQL(Table table, List<Column> fields, List<Column> where) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(table.getQuotedName()).append(" SET ");
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sql.append(',');
			}
			sql.append(fields.get(i).getBinding()).append("=?");
		}
		sql.append(" WHERE ");
		for (int i = 0; i < where.size(); i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			sql.append(where.get(i).getBinding()).append("=?");
		}
		return sql.toString();
	}

	/**
	 * 按候选键（jf 不为空时只用 jf）查询一列值的 SQL，参数追加到 values/types
	 */
	public static String generateQuerySingleValueSQL(Table table, String attribute, Map<String, Object> data, String jf,
			List<String> judgeFields, List<Object> values, List<Integer> types) {
		// A non-null jf replaces judgeFields entirely; null key values become IS NULL and add no
		// parameter, so values and types grow only for non-null keys.
		List<String> keys = jf != null ? Collections.singletonList(jf) : judgeFields;
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ").append(table.getField(attribute).getBinding());
		sql.append(" FROM ").append(table.getQuotedName()).append(" WHERE ");
		for (int i = 0; i < keys.size(); i++) {
			Column c = table.getField(keys.get(i));
			if (i > 0) {
				sql.append(" AND ");
			}
			Object value = getValue(data, c);
			if (value == null) {
				sql.append(c.getBinding()).append(" IS NULL");
			} else {
				sql.append(c.getBinding()).append("=?");
				values.add(value);
				types.add(c.getSqlType());
			}
		}
		return sql.toString();
	}

	// ---------------------------------------------------------------- 取值

	/**
	 * 取 data 中该列的值（列名先精确匹配，再忽略大小写）并转换为 SQL 参数
	 */
	public static Object getValue(Map<String, Object> data, Column f) {
		String name = f.getName();
		// get returns null both for an absent key and for an explicit null; the case-insensitive
		// scan runs only when the exact key is absent, so an explicit null under the exact name
		// takes priority.
		Object value = data.get(name);
		if (value == null && !data.containsKey(name)) {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				if (name.equalsIgnoreCase(e.getKey())) {
					value = e.getValue();
					break;
				}
			}
		}
		return f.toSqlParam(value);
	}

	/**
	 * 候选键的值串，用于判断重复和计算确定的 id
	 */
	public static String calcKeys(Map<String, Object> data, List<String> judgeFields) {
		// Joins values with commas in key order, using exact key names; BigDecimal is normalized
		// so 1.50 and 1.5 give the same text, e.g. [code, qty] gives "A01,1.5", and a null prints
		// as "null".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			Object value = data.get(judgeFields.get(i));
			if (value instanceof BigDecimal) {
				value = ((BigDecimal) value).stripTrailingZeros().toPlainString();
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * 批量新增时是否只写首行给出的列（首行带 $strict=true 标记时）；否则写表的全部列
	 */
	public static boolean useStrict(Map<String, Object> firstRow) {
		// Accepts Boolean.TRUE or the exact string "true"; "TRUE" or a missing flag counts as
		// false.
		Object flag = firstRow.get(STRICT);
		return Boolean.TRUE.equals(flag) || "true".equals(flag);
	}

	/**
	 * 表中存在且在行中给出的列名（按表的列顺序）
	 */
	public static List<String> selectFields(Table table, Map<String, Object> row) {
		return names(selectColumns(table, row));
	}

	private static List<Column> selectColumns(Table table, Map<String, Object> row) {
		List<Column> list = new ArrayList<Column>();
		for (int i = 0; i < table.getFieldCount(); i++) {
			Column c = table.getField(i);
			// Table column order, not data order, decides the order of the result.
			if (containsKey(row, c.getName())) {
				list.add(c);
			}
		}
		return list;
	}

	private static boolean containsKey(Map<String, Object> row, String name) {
		if (row.containsKey(name)) {
			return true;
		}
		for (String key : row.keySet()) {
			if (name.equalsIgnoreCase(key)) {
				return true;
			}
		}
		return false;
	}

	private static List<String> names(List<Column> columns) {
		List<String> list = new ArrayList<String>(columns.size());
		for (Column c : columns) {
			list.add(c.getName());
		}
		return list;
	}

	private static void addParams(Map<String, Object> data, List<Column> fields, List<Object> values,
			List<Integer> types) {
		for (Column c : fields) {
			values.add(getValue(data, c));
			types.add(c.getSqlType());
		}
	}

	/**
	 * A null primary key name is rejected, with a message that covers both a missing key and a
	 * composite key.
	 */
	private static Column getSinglePrimaryKey(Table table) {
		String pk = table.getPrimaryKeyName();
		if (pk == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("表（%s）没有主键或为联合主键，无法按主键操作。",
					"TableUtil_7", "isc-iscb-util"), table.getName()));
		}
		return table.getField(pk);
	}

	private static Object getPrimaryKeyValue(Map<String, Object> data, Table table) {
		String pk = table.getPrimaryKeyName();
		// Unlike getSinglePrimaryKey, a missing single key yields null instead of throwing.
		if (pk == null) {
			return null;
		}
		Column c = table.getField(pk);
		return getValue(data, c);
	}

	private static String toStr(Object id) {
		if (id == null) {
			return null;
		}
		// BigDecimal ids are normalized, e.g. 100.00 and 1E+2 both become "100", matching
		// calcKeys.
		if (id instanceof BigDecimal) {
			return ((BigDecimal) id).stripTrailingZeros().toPlainString();
		}
		return id.toString();
	}
}
