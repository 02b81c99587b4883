/*
 * PostgreSQL connection factory that builds a JDBC URL from config fields and a PGSimpleDataSource
 * whose timeouts come from attr1 and attr2. Its connections are wrapped in PgConnectionWrapper. It
 * also produces the dialect SQL: a test query, LIMIT-wrapped top-N queries, and INSERT ... ON
 * CONFLICT upserts keyed on the table's primary keys.
 */
package kd.isc.iscb.platform.core.connector.jdbc.newpgsql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.PostgreSqlDbType;
import kd.isc.iscb.util.dt.D;

import org.postgresql.ds.PGSimpleDataSource;

public class NewPgSqlConnectionFactory extends AbstractConnectionFactory {

	@Override
	protected JdbcConnectionWrapper contructConnectionWrapper(Connection cn, DynamicObject cfg) {
		return new PgConnectionWrapper(cn, this, cfg);
	}

	@Override
	protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg) throws SQLException {
		PGSimpleDataSource ods = new PGSimpleDataSource();
		ods.setUrl(url);
		ods.setUser(user);
		ods.setPassword(password);
		// The login timeout is fixed at 30 seconds whatever the config says; only the connect and
		// socket timeouts are configurable.
		ods.setLoginTimeout(30);
		ods.setConnectTimeout(getConnectTimeout(cfg)); // Connect timeout in seconds

		ods.setSocketTimeout(getSocketTimeOut(cfg)); // Read timeout in seconds
		return ods;
	}

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String database = cfg.getString("sql_database");
		String url = "jdbc:postgresql://" + server + ":" + port + "/" + database;
		String charset = D.s(cfg.getString("charset"));
		if (charset != null) {
			url += "?characterEncoding=" + charset;
		}
		return url;
	}

	@Override
	public char getQuot() {
		return '\"';
	}

	@Override
	protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
		// The timeout attributes are part of the key, so configurations differing only in timeouts
		// get distinct keys.
		return url + ";" + user + ";" + password + ";" + cfg.get("attr1") + ";" + cfg.get("attr2");
	}

	/**
	 * Read timeout in seconds from attr1, defaulting to 900 when absent.
	 */
	private int getSocketTimeOut(DynamicObject cfg) {
		String readTimeout = D.s(cfg.get("attr1"));
		if (readTimeout != null) {
			return D.i(readTimeout);
		}
		return 15 * 60; // seconds 15min

	}

	/**
	 * Connect timeout in seconds from attr2, defaulting to 360 when absent.
	 */
	private int getConnectTimeout(DynamicObject cfg) {
		String connectTimeout = D.s(cfg.get("attr2"));
		if (connectTimeout != null) {
			return D.i(connectTimeout);
		}
		return 6 * 60; // seconds 6min
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// Enum valueOf throws IllegalArgumentException for a type name that is not a MetaType
		// constant; VIEW and TABLE answer true without querying the database.
		switch (MetaType.valueOf(type)) {
		case VIEW:
			return true;//TODO: if is really view
		case TABLE:
			return true;//TODO: if really table
		default:
			return false;
		}
	}

	@Override
	protected String getTestSQL() {
		return "select 1";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// The SQL must start with exactly "select" or "SELECT"; mixed case such as "Select" or
		// leading whitespace is rejected.
		if (!(sql.startsWith("select") || sql.startsWith("SELECT"))) {
			throw new IllegalArgumentException(sql);
		}
		// For example, topN 10 gives SELECT * FROM (q)X LIMIT 10 OFFSET 0.
		return "SELECT * FROM (" + sql + ")X LIMIT " + topN + " OFFSET 0";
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
		// 如果主键重复更新除主键外所有字段
		sql.append(" ON CONFLICT (");
		sql.append(getPrimaryString(table.getPrimaryKeys()));
		sql.append(") DO UPDATE SET ");
		sql.append(updateClause);
		return sql.toString();
	}

	private void appendEachField(List<Column> fields, StringBuilder sql, StringBuilder values, StringBuilder updateClause) {
		boolean first = true;
		for (Column field : fields) {
			boolean needUpdate = !field.isPrimaryKey();
			if (first) {
				first = false;
			} else {
				sql.append(',');
				values.append(',');
				// A comma goes into the update clause only once it already has content, so leading
				// primary-key columns leave no stray leading comma.
				if (needUpdate && updateClause.length() > 0) {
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
		updateClause.append("=EXCLUDED.");// 关键字EXCLUDED被用来引用没有被插入的那个值
		updateClause.append(c.getBinding());
	}

	private String getPrimaryString(List<Column> primaryKeys) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (Column primaryKey : primaryKeys) {
			if (first) {
				first = false;
			} else {
				sb.append(',');
			}
			sb.append(primaryKey.getBinding());
		}
		return sb.toString();
	}

	@Override
	public DbType getDatabaseType() {
		// A new PostgreSqlDbType instance is returned on every call.
		return new PostgreSqlDbType();
	}
}
