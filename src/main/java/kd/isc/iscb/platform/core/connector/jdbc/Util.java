/*
 * Splits incoming rows into those that already match a table row on the judge fields and those
 * that do not, appending them to for_update and for_insert respectively. Rows are taken in blocks
 * so each query stays under MAX_PARAMS_COUNT bound parameters. Each block becomes one query, a
 * UNION ALL of single-row SELECTs, each tagged with a 1-based index. The query runs once per
 * block, and every index it returns moves that row to for_update; rows whose index never comes
 * back go to for_insert.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

public class Util {
	/*
	 * 每个查询语句的参数个数上限，超过时将子查询语句分块执行
	 */
	private static final int MAX_PARAMS_COUNT = 1000;

	public static void classify(Connection cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		if (rows.isEmpty()) {
			return;
		}

		int totalCount = rows.size();
		// Each row binds one parameter per judge field, so the block size is the limit divided by
		// the field count: with 3 judge fields, step is 333, and a block of 333 rows binds 999
		// parameters.
		int step = MAX_PARAMS_COUNT / judgeFields.size();

		for (int i = 0; i < totalCount; i += step) {
			int from = i;
			int to = Math.min(totalCount, i + step);

			List<Map<String, Object>> block = rows.subList(from, to);
			classifyBlock(cn, table, block, judgeFields, for_insert, for_update);
		}
	}

	private static void classifyBlock(Connection cn, Table table, List<Map<String, Object>> block, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		List<Object> values = new ArrayList<>(MAX_PARAMS_COUNT);
		List<Integer> types = new ArrayList<>(MAX_PARAMS_COUNT);
		// Maps each row's block-local index to the row; matched entries are removed, so whatever
		// remains afterwards needs inserting.
		Map<Integer, Map<String, Object>> indexes = new HashMap<>(MAX_PARAMS_COUNT);

		StringBuilder sql = generateBlockSQL(table, block, judgeFields, values, types, indexes);

		List<DataRow> rs = DbUtil.executeList(cn, sql.toString(), values, types);
		selectRowsForUpdate(rs, for_update, indexes);

		for_insert.addAll(indexes.values());
	}

	private static void selectRowsForUpdate(List<DataRow> rs, List<Map<String, Object>> for_update, Map<Integer, Map<String, Object>> indexes) {

		for (DataRow item : rs) {
			// Column 0 is the IDX literal of the SELECT that matched; if several table rows match
			// the same input row, later removes return null and the row is added only once.
			int index = D.i(item.getValue(0));
			Map<String, Object> row = indexes.remove(index);
			if (null != row) {
				for_update.add(row);
			}
		}
	}

	private static StringBuilder generateBlockSQL(Table table, List<Map<String, Object>> block, List<Column> judgeFields, List<Object> values, List<Integer> types,
			Map<Integer, Map<String, Object>> indexes) {
		StringBuilder sql = new StringBuilder();
		int index = 0;
		boolean first = true;
		String quotedName = table.getQuotedName();
		String realTableName = getRealTableName(quotedName);

		for (Map<String, Object> row : block) {
			index++;
			// The index restarts at 1 for every block, matching the fresh indexes map created per
			// block.
			indexes.put(index, row);

			if (!first) {
				sql.append(" UNION ALL \r\n");
			}
			sql.append("SELECT ").append(index).append(" AS IDX");
			sql.append(" FROM ");
			appendTableName(sql, first, quotedName, realTableName);
			sql.append(" WHERE ");
			generateWhere(sql, row, judgeFields, values, types);
			first = false;
		}
		return sql;
	}

	/**
	 * The first SELECT uses the full quoted name, and every later one uses the name with the part
	 * from '@' removed.
	 */
	private static void appendTableName(StringBuilder sql, boolean first, String quotedName, String realTableName) {
		if (first) {
			sql.append(quotedName);
		} else {
			sql.append(realTableName);
		}
	}

	private static void generateWhere(StringBuilder sql, Map<String, Object> row, List<Column> judgeFields, List<Object> values, List<Integer> types) {
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			Column field = judgeFields.get(i);
			// Types, values and '?' placeholders are appended in the same order, so their
			// positions line up when parameters are bound.
			types.add(field.getSqlType());
			sql.append(field.getBinding()).append(" =? ");

			// do narrow
			Object outerValue = row.get(field.getName());
			DataType type = field.getDataType();
			// The row's value is narrowed to the column's data type and then converted for saving
			// before being bound.
			values.add(type.forSave(type.narrow(outerValue)));
		}
	}

	private static String getRealTableName(String quotedName) {
		// 去掉表名中 '@' 及其之后的部分
		int j = quotedName.indexOf('@');
		String realTableName;
		// Only an '@' after the first character is cut, so "T@x" becomes "T" while "@x" stays
		// unchanged.
		if (j > 0) {
			realTableName = quotedName.substring(0, j);
		} else {
			realTableName = quotedName;
		}

		return realTableName;
	}

}
