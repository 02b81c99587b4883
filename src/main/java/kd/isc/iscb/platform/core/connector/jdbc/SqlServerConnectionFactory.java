/*
 * Supplies the SQL Server variant of the JDBC connector. It builds a URL naming host, port and
 * database, and an SQLServerDataSource whose encryption flag and socket timeout come from the
 * configuration's attr1 and attr2. It also provides SQL Server-dialect SQL for probing, TOP-based
 * row limiting and upserts. Upserts are a single MERGE whose source is a parameter row built by a
 * bare SELECT and matched on the table's primary keys. Non-key columns are updated on a match, and
 * all columns are inserted otherwise.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import com.microsoft.sqlserver.jdbc.SQLServerDataSource;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.SqlServerDbType;
import kd.isc.iscb.util.dt.D;

public final class SqlServerConnectionFactory extends AbstractConnectionFactory {

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String database = cfg.getString("sql_database");
		// jdbc:sqlserver://127.0.0.1:1433;DatabaseName=application
		String url = "jdbc:sqlserver://" + server + ":" + port + "; DatabaseName=" + database;
		return url;
	}

	@Override
	protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg) throws SQLException {
		SQLServerDataSource ods = new SQLServerDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setLoginTimeout(30);
		// Encryption is on only when attr1 equals the string "true" exactly. Any other value,
		// including null or "TRUE", leaves it off.
		ods.setEncrypt("true".equals(cfg.get("attr1")));
		ods.setSocketTimeout(getSocketTimeout(cfg));
		return ods;
	}
	
	private int getSocketTimeout(DynamicObject cfg) {
    	// attr2 is parsed as milliseconds through D.i. Without it, the socket timeout is 360000 ms
    	// (6 minutes).
    	String socketTimeout = D.s(cfg.get("attr2"));
    	if (socketTimeout != null) {
    		return D.i(socketTimeout);
    	}
		return 360000;
	}

	@Override
	protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
		// The key includes attr1 and attr2 alongside URL and credentials. A change to the
		// encryption flag or the socket timeout therefore yields a different key.
		return url + ";" + user + ";" + password + ";" + cfg.get("attr1") + ";" + cfg.get("attr2");
	}

	@Override
	protected String getTestSQL() {
		return "select 1";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		if (!sql.startsWith("select") && !sql.startsWith("SELECT")) {
			throw new IllegalArgumentException(sql);
		}
		// TOP is spliced in after the first six characters, which the guard above ensures spell
		// select in one of the two accepted cases. For example, topN 10 on "select a from t"
		// yields "SELECT TOP 10  a from t".
		return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
	}
	
	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		switch (MetaType.valueOf(type)) {
		case VIEW:
			return true;
		case TABLE:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public DbType getDatabaseType() {
		return new SqlServerDbType();
	}
	
	/**
	 * For fields id (key) and name, the result is: MERGE INTO <table> AS T USING (SELECT ? AS id,?
	 * AS name) AS S ON (t.id=s.id) WHEN MATCHED THEN UPDATE SET t.name=s.name WHEN NOT MATCHED
	 * THEN INSERT (id,name) VALUES (s.id,s.name); The trailing semicolon is kept because SQL
	 * Server requires MERGE to be terminated by one.
	 */
	@Override
	public String getUpsertSql(Table table, List<Column> fields) {
		StringBuilder selectClause = new StringBuilder();
		StringBuilder insertFields = new StringBuilder();
		StringBuilder valuesClause = new StringBuilder();
		initSelectClause(fields, selectClause, insertFields, valuesClause);
		StringBuilder sql = new StringBuilder();
		sql.append("MERGE INTO ").append(table.getQuotedName()).append(" AS T ");
		sql.append("USING (SELECT ").append(selectClause).append(") AS S ");
		sql.append("ON (").append(initOnClause(table));
		sql.append(") WHEN MATCHED THEN UPDATE SET ").append(initUpdateClause(fields));
		sql.append(" WHEN NOT MATCHED THEN INSERT (").append(insertFields).append(") VALUES (").append(valuesClause).append(");");
		return sql.toString();
	}

	private StringBuilder initOnClause(Table table) {
		StringBuilder onClause = new StringBuilder();
		List<Column> primaryKeys = table.getPrimaryKeys();
		for (int i = 0; i < primaryKeys.size(); i++) {
			if (i > 0) {
				onClause.append(" AND ");
			}
			Column primaryKey = primaryKeys.get(i);
			onClause.append(getSrcToTarBinding(primaryKey));
		}
		return onClause;
	}

	private StringBuilder initUpdateClause(List<Column> fields) {
		StringBuilder updateClause = new StringBuilder();
		for (Column field : fields) {
			// Key columns are left out of the SET list because they are the match condition in the
			// ON clause.
			if (field.isPrimaryKey()) {
				continue;
			}
			if (updateClause.length() > 0) {
				updateClause.append(',');
			}
			updateClause.append(getSrcToTarBinding(field));
		}
		return updateClause;
	}

	private void initSelectClause(List<Column> fields, StringBuilder selectClause, StringBuilder insertFields,
			StringBuilder valuesClause) {
		boolean first = true;
		for (Column field : fields) {
			if (first) {
				first = false;
			} else {
				selectClause.append(',');
				insertFields.append(',');
				valuesClause.append(',');
			}
			// Each '?' is aliased with the field's binding so that s.<binding> can refer to it.
			// Parameters are therefore bound in the order of fields.
			selectClause.append("? AS ").append(field.getBinding());
			insertFields.append(field.getBinding());
			valuesClause.append("s.").append(field.getBinding());
		}
	}
	
	private String getSrcToTarBinding(Column c) {
		return "t." + c.getBinding() + "=s." + c.getBinding();
	}

}
