/*
 * Builds MySQL connections and MySQL-dialect SQL for the JDBC connector. getURL turns the
 * configuration's server, port, database, charset and timezone into a JDBC URL. createDataSource
 * configures a MysqlDataSource for that URL with cursor fetching, information-schema metadata, a
 * 30-second login timeout and a 30-minute socket timeout. The remaining overrides supply backtick
 * quoting, a probe query, row limiting with LIMIT and an upsert built on ON DUPLICATE KEY UPDATE.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import com.mysql.cj.jdbc.MysqlDataSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.MySqlDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public final class MySqlConnectionFactory extends AbstractConnectionFactory {

	@Override
	protected DataSource createDataSource(String url, String user, String password) throws SQLException {
		MysqlDataSource ods = new MysqlDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setUseCursorFetch(true);
		ods.setLoginTimeout(30);
		ods.setUseInformationSchema(true);
		// Batch rewriting is switched on only when the URL doesn't already mention
		// rewriteBatchedStatements. The URL can carry that name because the charset field's text
		// is appended to the URL unchanged.
		if (!url.contains("rewriteBatchedStatements")) {
			ods.setRewriteBatchedStatements(true);
		}
		// 30 * 60 * 1000 ms is 1,800,000 ms, which is 30 minutes.
		ods.setSocketTimeout(30 * 60 * 1000);
		return ods;
	}

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String database = cfg.getString("sql_database");
		// jdbc:mysql://127.0.0.1:3306/test
		String url = "jdbc:mysql://" + server + ":" + port + "/" + database;
		// Charset must be applied before timezone: getCharset opens the query string with '?', and
		// getTimezone then chooses '&' or '?' by looking for one. For example, charset utf8 and
		// timezone Asia/Shanghai give ...?characterEncoding=utf8&serverTimezone=Asia%2FShanghai.
		url = getCharset(cfg, url);
		url = getTimezone(cfg, url);
		return url;
	}

	private String getTimezone(DynamicObject cfg, String url) {
		String serverTimezone = D.s(cfg.getString("attr1"));
		if (serverTimezone != null) {
			if (url.contains("?")) {
				// This branch is reached when the charset text itself carried a serverTimezone
				// parameter. Setting the timezone a second time is rejected with a localized
				// error.
				if (url.contains("serverTimezone=")) {
					throw new IscBizException(ResManager.loadKDString("字符集设置值中已经包含时区信息，不能重复设置时区。", "MySqlConnectionFactory_0",
							"isc-iscb-platform-core", new Object[0]));
				} else {
					url += "&serverTimezone=" + encode(serverTimezone);
				}
			} else {
				url += "?serverTimezone=" + encode(serverTimezone);
			}
		}
		return url;
	}

	private String getCharset(DynamicObject cfg, String url) {
		String charset = D.s(cfg.getString("charset"));
		if (charset != null) {
			url += "?characterEncoding=" + charset;
		}
		return url;
	}
	
	/**
	 * URL-encodes the timezone as UTF-8 so that characters such as '/' or '+' survive inside the
	 * query string. The checked exception is rethrown through D.e.
	 */
	private String encode(String serverTimezone) {
		try {
			return URLEncoder.encode(serverTimezone, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw D.e(e);
		}
	}

	@Override
	public char getQuot() {
		return '`';
	}

	@Override
	protected String getTestSQL() {
		return "select 1";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// Only text that starts with exactly "select" or "SELECT" is accepted, so a leading space
		// or mixed case such as "Select" is rejected.
		if (!sql.startsWith("select") && !sql.startsWith("SELECT")) {
			throw new IllegalArgumentException(sql);
		}
		// Wrapping the statement keeps the caller's own clauses inside the subquery. For example,
		// topN 10 on "select a from t" yields SELECT*FROM (select a from t)X LIMIT 0,10.
		return "SELECT*FROM (" + sql + ")X LIMIT 0," + topN;
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		switch (MetaType.valueOf(type)) {
		case TABLE:
			return true;
		case VIEW:
			return true;
		default:
			return false;
		}
	}

	@Override
	public DbType getDatabaseType() {
		return new MySqlDbType();
	}

	@Override
	public String getUpsertSql(Table table, List<Column> fields) {
		StringBuilder sql = new StringBuilder();
		sql.append("INSERT INTO ").append(table.getQuotedName());
		sql.append('(');
		StringBuilder values = new StringBuilder();
		StringBuilder updateClause = new StringBuilder();
		appendEachField(fields, sql, values, updateClause);
		sql.append(")VALUES(").append(values).append(')');
		sql.append(" ON DUPLICATE KEY UPDATE ");
		sql.append(updateClause);
		return sql.toString();
	}

	/**
	 * Fills three builders in one pass: the column list, one '?' per field in field order (which
	 * is also the bind order), and assignments for non-key fields. A comma is placed before an
	 * update assignment only once updateClause is non-empty, so a key column at the head of the
	 * list leaves no leading comma. For example, id (key), name and age give (id,name,age),
	 * (?,?,?) and name=VALUES(name),age=VALUES(age).
	 */
	private void appendEachField(List<Column> fields, StringBuilder sql, StringBuilder values, StringBuilder updateClause) {
		boolean first = true;
		for (Column field : fields) {
			boolean needUpdate = !field.isPrimaryKey();
			if (first) {
				first = false;
			} else {
				sql.append(',');
				values.append(',');
				if (needUpdate && updateClause.length()>0) {
					updateClause.append(',');
				}
			}
			sql.append(field.getBinding());
			values.append('?');
			if (needUpdate) {
				appendUpdateClause(updateClause, field);
			}
		}
	}

	private void appendUpdateClause(StringBuilder updateClause, Column c) {
		updateClause.append(c.getBinding());
		updateClause.append("=VALUES(");
		updateClause.append(c.getBinding());
		updateClause.append(')');
	}
}
