/*
 * Supplies the Oracle variant of the JDBC connector. It builds a thin-driver URL in service-name
 * or SID form and an OracleDataSource whose read and connect timeouts come from the
 * configuration's attr1 and attr2, falling back to system properties. It also provides
 * Oracle-dialect SQL for probing, row limiting and upserts. Upserts are a single MERGE: the bound
 * parameters are selected from DUAL as source row s and matched to target t on the table's primary
 * keys. Non-key columns are updated when a row matches, and all columns are inserted otherwise.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.OracleDbType;
import kd.isc.iscb.util.dt.D;

import oracle.jdbc.pool.OracleDataSource;

public final class OracleConnectionFactory extends AbstractConnectionFactory {

	/**
	 * Uses the configured user name, upper-cased, as the schema, since Oracle stores unquoted
	 * identifiers in upper case.
	 */
	protected String getSchema(ConnectionWrapper cn) {
		String schema = D.s(cn.getConfig().get("user"));
        return schema.toUpperCase();
    }
	
	@Override
	protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg) throws SQLException {
		OracleDataSource ods = new OracleDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setLoginTimeout(30);
		Properties properties = new Properties();
        properties.put("oracle.jdbc.ReadTimeout", getReadTimeout(cfg));
        properties.put("oracle.net.CONNECT_TIMEOUT", getConnectTimeout(cfg));
        // remarksReporting makes the driver return table and column comments in metadata results.
        properties.put("remarksReporting", "true");
        ods.setConnectionProperties(properties);
		return ods;
	}
	
	private String getReadTimeout(DynamicObject cfg) {
    	// attr1 holds the read timeout. When D.s yields null, the system property
    	// isc_oracle_read_timeout is used instead, which defaults to 900000 ms (15 minutes).
    	String readTimeout = D.s(cfg.get("attr1"));
    	if (readTimeout == null) {
    		return getDefaultReadTimeout();
    	}
    	return readTimeout;
	}

	private String getDefaultReadTimeout() {
		return System.getProperty("isc_oracle_read_timeout", "900000");
	}

	private String getConnectTimeout(DynamicObject cfg) {
    	// attr2 holds the connect timeout. Without it, the system property
    	// isc_oracle_connect_timeout is used, which defaults to 360000 ms (6 minutes).
    	String connectTimeout = D.s(cfg.get("attr2"));
    	if (connectTimeout != null) {
    		return connectTimeout;
    	}
		return getDefaultConnectTimeout();
	}

	private String getDefaultConnectTimeout() {
		return System.getProperty("isc_oracle_connect_timeout", "360000");
	}
	
	@Override
	protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
		// Besides URL and credentials, the key folds in attr1 and attr2. Two configurations that
		// differ only in their timeout settings therefore yield different keys.
		return url + ";" + user + ";" + password + ";" + cfg.get("attr1") + ";" + cfg.get("attr2");
	}

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String service = cfg.getString("oracle_service");
		// A leading '/' selects the service-name form; otherwise the text is treated as a SID. For
		// example, server db, port 1521 and service "/ORCLPDB" give
		// jdbc:oracle:thin:@//db:1521/ORCLPDB. Service "ORCL" gives
		// jdbc:oracle:thin:@db:1521:ORCL.
		if (service.startsWith("/")) {
			return "jdbc:oracle:thin:@//" + server + ":" + port + "/" + service.substring(1);
		}
		return "jdbc:oracle:thin:@" + server + ":" + port + ":" + service;
	}

	@Override
	protected String getTestSQL() {
		return "select 1 from dual";
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		if (!sql.startsWith("select") && !sql.startsWith("SELECT")) {
			throw new IllegalArgumentException(sql);
		}
        // The statement is wrapped so that any ORDER BY inside it is applied before ROWNUM cuts
        // the result. For example, topN 5 yields ...)X WHERE ROWNUM<=5.
        return "SELECT*FROM (" + sql + ")X WHERE ROWNUM<=" + topN;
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
		return new OracleDbType();
	}
	
	/**
	 * For fields id (key) and name, the result is: MERGE INTO <table> t USING (SELECT ? id,? name
	 * FROM DUAL) s ON (t.id=s.id) WHEN MATCHED THEN UPDATE SET t.name=s.name WHEN NOT MATCHED THEN
	 * INSERT (id,name) VALUES (s.id,s.name). The ON condition comes from the table's primary keys,
	 * not from the fields list.
	 */
	@Override
	public String getUpsertSql(Table table, List<Column> fields) {
		StringBuilder selectClause = new StringBuilder();
		StringBuilder insertFields = new StringBuilder();
		StringBuilder valuesClause = new StringBuilder();
		initSelectClause(fields, selectClause, insertFields, valuesClause);
		StringBuilder sql = new StringBuilder();
		sql.append("MERGE INTO ").append(table.getQuotedName()).append(" t ");
		sql.append("USING (SELECT ");
		sql.append(selectClause);
		sql.append(" FROM DUAL) s ON (");
		sql.append(initOnClause(table));
		sql.append(") WHEN MATCHED THEN UPDATE SET ");
		sql.append(initUpdateClause(fields));
		sql.append(" WHEN NOT MATCHED THEN INSERT (");
		sql.append(insertFields);
		sql.append(')');
		sql.append(" VALUES (");
		sql.append(valuesClause);
		sql.append(')');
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
			// Key columns are skipped because they form the ON condition, and Oracle rejects
			// updating columns referenced there.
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

	private void initSelectClause(List<Column> fields, StringBuilder selectClause, StringBuilder insertFields, StringBuilder valuesClause) {
		boolean first = true;
		for (Column field : fields) {
			if (first) {
				first = false;
			} else {
				selectClause.append(',');
				insertFields.append(',');
				valuesClause.append(',');
			}
			// Each '?' is aliased with the field's binding so that s.<binding> can refer to it
			// later. As a result, parameters are bound in the order of fields.
			selectClause.append("? ").append(field.getBinding());
			insertFields.append(field.getBinding());
			valuesClause.append("s.").append(field.getBinding());
		}
	}
	
	private String getSrcToTarBinding(Column c) {
		return "t." + c.getBinding() + "=s." + c.getBinding();
	}
	
}
