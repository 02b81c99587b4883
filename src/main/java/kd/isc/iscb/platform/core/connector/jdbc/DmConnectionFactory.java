package kd.isc.iscb.platform.core.connector.jdbc;

import dm.jdbc.driver.DmdbDataSource;

import java.sql.SQLException;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.DmDbType;

/**
 * 达梦连接工厂
 *
 */
public final class DmConnectionFactory extends AbstractConnectionFactory {


	@Override
	protected DataSource createDataSource(String url, String user, String password) throws SQLException {
		DmdbDataSource ods = new DmdbDataSource();
		ods.setURL(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setLoginTimeout(30);
		return (DataSource) ods;
	}


	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String url = "jdbc:dm://" + server + ":" + port;
		return url;
	}

	@Override
	public char getQuot() {
		return '\"';
	}

	@Override
	protected String getTestSQL() {
		return "select 1";
	}

	@Override
	public Table getTable(JdbcConnectionWrapper cn, String table_name) {
		return super.getTable(cn, table_name);
	}

	@Override
	public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
		// Only SQL that begins with select in all lower case or all upper case is accepted;
		// anything else throws, including text with leading spaces. Cutting six characters works
		// for either case: select a from t with topN 10 becomes SELECT TOP 10  a from t.
		if (sql.startsWith("select")||sql.startsWith("SELECT")) {
			return "SELECT TOP " + topN + " " + sql.substring("SELECT".length());
		}
		throw new IllegalArgumentException(sql);
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// MetaType.valueOf is case-sensitive and throws for unknown or null names, unlike the base
		// class's case-insensitive check.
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
		return new DmDbType();
	}
	
}
