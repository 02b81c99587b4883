/*
 * Connection wrapper for PostgreSQL that calls ensureFluidControl and then delegates both query
 * methods to PgUtil with a fetch size of 300. Runtime failures pass through rewriteAndReturn
 * before being rethrown.
 */
package kd.isc.iscb.platform.core.connector.jdbc.newpgsql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class PgConnectionWrapper extends JdbcConnectionWrapper {

	public PgConnectionWrapper(Connection impl, JdbcConnectionFactory factory, DynamicObject cfg) {
		super(impl, factory, cfg);
	}

	@Override
	public Pair<ResultSet, Statement> executeQuery2(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		try {
			// PgUtil runs the query on a separate connection created from this wrapper's factory
			// and config, with auto-commit off, rather than on the wrapped connection.
			return PgUtil.executeQuery2(this, sql, values, types, 300);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}

	@Override
	public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
		ensureFluidControl();
		try {
			return PgUtil.executeQuery(this, sql, values, types, 300);
		} catch (RuntimeException e) {
			throw rewriteAndReturn(e);
		}
	}
}
