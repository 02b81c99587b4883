/*
 * Converts a value by running a semicolon-separated script of small statements against database
 * connections, keeping named variables in a context map between statements. The static cast puts
 * the input in the variable param, starts on the source connection and hands each trimmed
 * statement to execute, which dispatches by prefix. A declare fixes a variable's type, a use
 * switches connection, a select binds placeholders from the variables and stores every named
 * column as a variable, and a // line is skipped. A select that returns no rows stops the
 * remaining statements. The value of the variable result, if there is one, becomes the answer.
 */
package kd.isc.iscb.platform.core.vc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;

public class SQLRule extends AbstractValueConversionRule {
	
	// 注意的细节
	// <%变量%> 直接替换为字面值，不会增加参数
	// #{变量} 替换为参数占位符
	// 变量值中存在空值时引发异常
	
	private String[] sqls;

	SQLRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);
		
		// sql_tag is tried first and sql only when it gives null; neither gives an error naming
		// the rule number.
		String s = D.s(cfg.get("sql_tag"));
		if (s == null) {
			s = D.s(cfg.get("sql"));
		}
		if (s == null) {
			throw new NullPointerException(String.format(ResManager.loadKDString("SQL规则（%s）没有SQL语句。", "SQLRule_11",
					"isc-iscb-platform-core", new Object[0]), cfg.get("number")));
		}
		
		this.sqls = s.split(";");
	}

	@Override
	public Object cast(String param) {
		String ruleNumber = super.getRuleConfig().getString("number");
		return cast(param, ruleNumber, sqls, getSourceConnection(), getTargetConnection());
	}

	public static Object cast(Object param, String ruleNumber, String[] sqls, ConnectionWrapper $src,
			ConnectionWrapper $tar) {
		// Each variable maps to its DataType, its JDBC type code and its values; a select gives a
		// variable one value per row.
		Map<String, Triple<DataType, Integer, List<Object>>> ctx = new HashMap<String, Triple<DataType, Integer, List<Object>>>();
		int sqlType = DataTypeUtil.getSqlType(param);
		DataType dataType = DataTypeUtil.getDataType(sqlType);
		// 输入参数作为变量 param
		ctx.put("param", new Triple<DataType, Integer, List<Object>>(dataType, sqlType, Collections.singletonList(param)));

		// Each statement returns the connection for the next one, and null (a select with no rows)
		// ends the loop, leaving result as earlier steps set it or absent.
		ConnectionWrapper cn = $src;
		for (String sql : sqls) {
			cn = execute(cn, sql.trim(), ctx, $src, $tar);
			if (cn == null) {
				break;
			}
		}

		return getResult(param, ctx, ruleNumber);
	}

	private static Object getResult(Object param, Map<String, Triple<DataType, Integer, List<Object>>> ctx,
			String ruleNumber) {
		// Absent or empty gives null and one value gives that value; two or more, e.g. a last
		// select returning rows 7 and 9, raise an error listing both.
		Triple<DataType, Integer, List<Object>> result = ctx.get("result");
		if (result == null) {
			return null;
		}
		List<Object> values = result.getC();
		switch (values.size()) {
		case 0:
			return null;
		case 1:
			return values.get(0);
		default:
			String message = String.format(ResManager.loadKDString("规则（%1$s）返回了多个结果。参数：%2$s；结果：%3$s", "SQLRule_12",
					"isc-iscb-platform-core", new Object[0]), ruleNumber, param, values);
			throw new IscBizException(message);
		}
	}

	private static ConnectionWrapper execute(ConnectionWrapper cn, String sql,
			Map<String, Triple<DataType, Integer, List<Object>>> ctx, ConnectionWrapper $src,
			ConnectionWrapper $tar) {
		// Prefixes are case-sensitive, except that select is accepted in all-lower or all-upper
		// case; anything else, such as an empty piece between two semicolons, is rejected.
		if (sql.startsWith("declare ")) {
			return executeDeclare(cn, sql, ctx);
		} else if (sql.startsWith("use ")) {
			return executeUse(sql, $src, $tar);
		} else if (sql.startsWith("select ") || sql.startsWith("SELECT ")) {
			return executeSelect(cn, sql, ctx);
		} else if (sql.startsWith("//")) {
			return executeComment(cn, sql, ctx, $src, $tar);
		}
		throw new UnsupportedOperationException(sql);
	}

	private static ConnectionWrapper executeComment(ConnectionWrapper cn, String sql,
			Map<String, Triple<DataType, Integer, List<Object>>> ctx, ConnectionWrapper $src,
			ConnectionWrapper $tar) {
		// Text after the first newline is dispatched again, so stacked // lines are removed one
		// per call; a comment with no newline leaves the connection unchanged.
		int i = sql.indexOf('\n');
		if (i > 0) {
			return execute(cn, sql.substring(i + 1).trim(), ctx, $src, $tar);
		}
		return cn;
	}

	private static ConnectionWrapper executeSelect(ConnectionWrapper cn, String sql,
			Map<String, Triple<DataType, Integer, List<Object>>> ctx) {
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();

		sql = replaceVarPlaceholder(sql, ctx, values, types);

		Pair<ResultSet, Statement> p = cn.executeQuery2(sql, values, types);

		ResultSet rs = p.getA();
		try {
			// With no row, this select writes no variables, and the null return stops every later
			// statement.
			if (!rs.next()) {
				return null;
			}

			getValues(sql, ctx, rs);

			return cn;
		} catch (SQLException e) {
			throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
		} finally {
			DbUtil.close(p.getB(), rs);
		}
	}

	private static String replaceVarPlaceholder(String sql, Map<String, Triple<DataType, Integer, List<Object>>> ctx,
			List<Object> values, List<Integer> types) {
		// replaceAsLiteral checks every value of every variable, so a null in any variable raises
		// an error even when the SQL never references it.
		for (Entry<String, Triple<DataType, Integer, List<Object>>> e : ctx.entrySet()) {
			sql = replaceAsParam(sql, values, types, e);
			sql = replaceAsLiteral(sql, e);
		}
		// Only unresolved #{...} references are caught; an unmatched <%...%> stays in the SQL as
		// written.
		if (sql.contains("#{")) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("SQL中存在某些变量引用无法替换，SQL：%s", "SQLRule_13",
							"isc-iscb-platform-core", new Object[0]), sql));
		}
		return sql;
	}

	private static String replaceAsLiteral(String sql, Entry<String, Triple<DataType, Integer, List<Object>>> e) {
		Triple<DataType, Integer, List<Object>> t = e.getValue();
		// Values are joined with comma and space in their string form, e.g. 3 and 5 turn <%ids%>
		// into 3, 5, and an empty list turns it into nothing.
		StringBuilder placeHoder = new StringBuilder();
		for (Object value : t.getC()) {
			if (value == null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("变量（%s）的值中存在空值，不可作为查询条件！", "SQLRule_14", "isc-iscb-platform-core",
								new Object[0]),
						e.getKey()));
			}
			if (placeHoder.length() > 0) {
				placeHoder.append(", ");
			}
			placeHoder.append(value);
		}

		String key = "<%" + e.getKey() + "%>";
		for (int i = sql.indexOf(key); i > 0; i = sql.indexOf(key)) {
			sql = sql.substring(0, i) + placeHoder + sql.substring(i + key.length());
		}

		return sql;
	}

	private static String replaceAsParam(String sql, List<Object> values, List<Integer> types,
			Entry<String, Triple<DataType, Integer, List<Object>>> e) {
		String key = "#{" + e.getKey() + "}";
		// Each occurrence gets its own ? markers and appends the values again, so a key used twice
		// with two values adds four parameters.
		for (int i = sql.indexOf(key); i > 0; i = sql.indexOf(key)) {
			String placeHolder = prepareParamPlaceHolder(values, types, e);
			sql = sql.substring(0, i) + placeHolder + sql.substring(i + key.length());
		}
		return sql;
	}

	private static String prepareParamPlaceHolder(List<Object> values, List<Integer> types,
			Entry<String, Triple<DataType, Integer, List<Object>>> e) {
		Triple<DataType, Integer, List<Object>> t = e.getValue();
		StringBuilder placeHolder = new StringBuilder();
		for (Object value : t.getC()) {
			if (value == null) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("变量（%s）的值中存在空值，不可作为查询条件！", "SQLRule_14", "isc-iscb-platform-core",
								new Object[0]),
						e.getKey()));
			}
			if (placeHolder.length() > 0) {
				placeHolder.append(", ");
			}
			placeHolder.append('?');
			int type = t.getB();
			// -9 is the JDBC Types.NVARCHAR code, which is bound as VARCHAR instead.
			if (type == -9) {
				type = Types.VARCHAR;
			}
			types.add(type);
			// One type is added per value, so the values and types lists stay index-aligned.
			values.add(t.getA().forSave(value));
		}
		return placeHolder.toString();
	}

	/**
	 * The caller has already moved the cursor to the first row; the first loop defines one
	 * variable per column, and the second collects values from that row and every following one.
	 */
	private static void getValues(String sql, Map<String, Triple<DataType, Integer, List<Object>>> ctx, ResultSet rs)
			throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();

		// define a variable for each named column
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String var = meta.getColumnLabel(i);
			if (var == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("SQL中第 %1$s 列未命名！SQL:%2$s",
						"SQLRule_15", "isc-iscb-platform-core", new Object[0]), i, sql));
			}
			// Labels are lowercased, so a declare pre-types a column only if it wrote the name in
			// lowercase.
			var = var.toLowerCase();

			// reuse the var definition
			Triple<DataType, Integer, List<Object>> t = ctx.get(var);
			int sqlType;
			DataType dataType;
			// An existing variable keeps its type, so a declare can fix how column values are
			// narrowed; otherwise the column's JDBC type decides.
			if (t == null) {
				sqlType = meta.getColumnType(i);
				dataType = DataTypeUtil.getDataType(sqlType);
			} else {
				sqlType = t.getB();
				dataType = t.getA();
			}

			// The values list is always replaced, so a variable's earlier values are dropped even
			// when its type is kept.
			ctx.put(var, new Triple<DataType, Integer, List<Object>>(dataType, sqlType, new ArrayList<Object>()));
		}

		do {
			// 取变量值，此处不需判断column出现的先后顺序
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String var = meta.getColumnLabel(i).toLowerCase();
				Triple<DataType, Integer, List<Object>> t = ctx.get(var);

				DataType dataType = t.getA();

				Object value = DbUtil.read(rs, i);
				// Null cells are skipped, so a variable can end with fewer values than rows, or
				// with none.
				if (value != null) {
					t.getC().add(dataType.narrow(value));
				}
			}
		} while (rs.next());
	}

	private static ConnectionWrapper executeUse(String sql, ConnectionWrapper $src, ConnectionWrapper $tar) {
		// Only these three exact texts are accepted; the chosen connection serves later statements
		// until the next use.
		if ("use $src".equals(sql)) {
			return $src;
		} else if ("use $tar".equals(sql)) {
			return $tar;
		} else if ("use $this".equals(sql)) {
			return new JdbcConnectionWrapper(new SelfConnection(), new SelfConnectionFactory(), null);
		}
		throw new IllegalArgumentException(
				String.format(ResManager.loadKDString("非法SQL：%s", "SQLRule_16", "isc-iscb-platform-core", new Object[0]),
						sql));
	}

	private static ConnectionWrapper executeDeclare(ConnectionWrapper cn, String sql,
			Map<String, Triple<DataType, Integer, List<Object>>> ctx) {
		// The name lies between the first and last space and the type after the last, e.g. declare
		// total T gives name total and type T; the name is kept as written.
		int i = sql.indexOf(' ');
		int j = sql.lastIndexOf(' ');
		
		//变量对象
		String var = sql.substring(i + 1, j).trim(); //变量名
		String type = sql.substring(j + 1).trim();   //变量类型
		DataType data_type = DataTypeUtil.getDataType(type);
		int sql_type = DataTypeUtil.getSqlType(type);

		List<Object> values;
		// A redeclared variable keeps its values, each narrowed to the new type; a new variable
		// starts empty.
		Triple<DataType, Integer, List<Object>> t = ctx.get(var);
		if (t == null) {
			values = new ArrayList<Object>(1);
		} else {
			values = new ArrayList<Object>(1);
			for (Object value : t.getC()) {
				values.add(data_type.narrow(value));
			}
		}

		ctx.put(var, new Triple<DataType, Integer, List<Object>>(data_type, sql_type, values));

		return cn;
	}

	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString("iscached"));
	}

	@Override
	public boolean useRedisCache() {
		// The Redis cache follows the same iscached flag, so both caches are on or off together.
		return useDbCache();
	}
}
