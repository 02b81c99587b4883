/*
 * Base JDBC connector factory. create builds a URL from the configuration, reuses or builds a
 * pooled data source keyed by URL, user and password, and returns a wrapper around a pooled
 * connection. The metadata calls list tables and turn a table's columns into property maps, sorted
 * by label with a Chinese-locale collator and numbered from 1. Data writes, classification and
 * handler calls go to shared utilities. Event binding, entity, enum, query, service and business
 * actions throw UnsupportedOperationException unless a subclass overrides them. Subclasses must
 * supply the data source, the URL and the test SQL.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.CallbackHandler;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.connector.server.TargetDataHandler;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;

public abstract class AbstractConnectionFactory implements JdbcConnectionFactory {

	private static final String FIELD_LABEL = "label";

	@Override
	public JdbcConnectionWrapper create(DynamicObject cfg) {
		// getURL throws unless a subclass overrides it. The catch below covers only pool lookup
		// and connection retrieval, and the failure it raises carries the connector's name, number
		// and the driver message.
		String url = getURL(cfg);
		String user = cfg.getString("user");
		String password = cfg.getString("password");
		try {
			JDBCConnectionPool connectionProvider = getConnectionPool(url, user, password, cfg);
			return contructConnectionWrapper(connectionProvider.getConnection(), cfg);
		} catch (SQLException e) {
			String name = cfg.getString("name");
			String number = cfg.getString("number");
			throw ConnectorError.CONNECTION_FAILURE.create(e, new String[] { name,number,e.getMessage() });
		}
	}

	protected JdbcConnectionWrapper contructConnectionWrapper(Connection cn, DynamicObject cfg) {
		return new JdbcConnectionWrapper(cn, this, cfg);
	}

	/**
	 * The pool is looked up, or created, while the static map's lock is held, so concurrent
	 * callers with the same key share one pool. A new pool is scheduled for its first idle cleanup
	 * after 600 seconds, and its run then reschedules itself. Pools stay in the map until
	 * clearProviders.
	 */
	private JDBCConnectionPool getConnectionPool(String url, String user, String password, DynamicObject cfg)
			throws SQLException {
		synchronized (connProviders) {
			// The default key includes the password, so changing the URL, user or password creates
			// a separate pool rather than reusing the old one.
			String key = getCacheKey(url, user, password, cfg);
			JDBCConnectionPool connectionProvider = connProviders.get(key);
			if (connectionProvider == null) {
				DataSource ds = createDataSource(url, user, password, cfg);
				connectionProvider = new JDBCConnectionPool(key, ds, getTestSQL(cfg));
				ScheduleManager.submit(connectionProvider, 10 * 60);
				connProviders.put(key, connectionProvider);
			}
			return connectionProvider;
		}
	}

	/**
	 * Validation statement the pool runs on idle connections; override the cfg-taking overload
	 * below when the statement depends on configuration.
	 */
	protected abstract String getTestSQL();

	protected String getTestSQL(DynamicObject cfg) {
		return getTestSQL();
	}

	@Override
	public Table getTable(JdbcConnectionWrapper cn, String table_name) {
		cn.ensureFluidControl();
		return new Table(cn, table_name, getQuot(cn));
	}

	@Override
	public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String table_name) {
		cn.ensureFluidControl();
		Map<String, Object> indices = GetIndexInfo.get(cn, table_name);
		Map<String, Index> data = new HashMap<String, Index>(indices.size());
		for (Map.Entry<String, Object> entry : indices.entrySet()) {
			// Each value from GetIndexInfo is cast unchecked to a map that Index reads.
			data.put(entry.getKey(), new Index((Map<String, Object>) entry.getValue()));
		}
		return data;
	}

	/**
	 * 获取实体信息
	 */
	@Override
	public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String table_name) {
		cn.ensureFluidControl();
		Table table = getTable(cn, table_name);

		Map<String, Object> meta = new HashMap<>();
		// Case differs per key: a table_name of Orders gives full_name orders, name and title
		// ORDERS, and table_name Orders unchanged.
		meta.put("full_name", table_name.toLowerCase());
		meta.put("name", table_name.toUpperCase());
		meta.put("type", "TABLE");
		meta.put("title", table_name.toUpperCase());
		meta.put("table_name", table_name);
		meta.put("remark", table.getRemark());
		meta.put("properties", getProperties(table));

		return meta;
	}

	/**
	 * Columns are sorted by label (their real name) before they are numbered, so index gives the
	 * sorted position, not the database column order. For example, labels b then a come out as a
	 * with index 1 and b with index 2.
	 */
	public static List<Map<String, Object>> getProperties(Schema table) {
		List<Map<String, Object>> list = columnsToList(table);

		// 排序
		sortProperties(list);

		// 设置 index
		setIndex(list);

		return list;
	}

	private static List<Map<String, Object>> columnsToList(Schema table) {
		int fieldCount = table.getFieldCount();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(fieldCount);

		for (int i = 0; i < fieldCount; i++) {
			Column c = table.getField(i);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("name", c.getName());
			item.put(FIELD_LABEL, c.getRealName());
			item.put("data_type", c.getDataType().toString());
			item.put("is_primary_key", c.isPrimaryKey());
			item.put("is_nullable", c.isNullable());
			item.put("remark", c.getRemark());

			list.add(item);
		}

		return list;
	}

	private static void setIndex(List<Map<String, Object>> list) {
		int index = 0;
		for (Map<String, Object> item : list) {
			// The pre-increment makes numbering start at 1.
			item.put("index", ++index);
		}
	}

	private static void sortProperties(List<Map<String, Object>> list) {
		// The comparator is a Chinese-locale Collator, so labels follow that locale's collation
		// rather than raw char order.
		Collections.sort(list, (a, b) -> {
			String ta = (String) a.get(FIELD_LABEL);
			String tb = (String) b.get(FIELD_LABEL);
			return STRING_COMPARATOR.compare(ta, tb);
		});
	}

	@Override
	public char getQuot() {
		return '\"';
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		cn.ensureFluidControl();
		ResultSet rs1 = null;
		try {
			JdbcConnectionWrapper jc = (JdbcConnectionWrapper) cn;
			DatabaseMetaData meta = jc.getMetaData();
			String catalog = meta.getConnection().getCatalog();
			String schema = Table.getSchema(meta);
			// The search uses the connection's current catalog, the schema that Table derives from
			// the metadata, and % to match every name. Both tables and views are returned.
			rs1 = meta.getTables(catalog, schema, "%", new String[] { "TABLE", "VIEW" });
			// The fetch size serves only as the initial map capacity.
			Map<String, MetaType> tables = new HashMap<String, MetaType>(rs1.getFetchSize());
			while (rs1.next()) {
				String name = rs1.getString("TABLE_NAME");
				// Views are recorded as MetaType.TABLE as well.
				tables.put(name, MetaType.TABLE);
			}
			return tables;
		} catch (SQLException e) {
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		} finally {
			DbUtil.close(rs1);
		}
	}

	@Override
	public boolean supportsTransaction() {
		return true;
	}

	@Override
	public void test(ConnectionWrapper cn) {
	}

	@Override
	public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows,
			List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		cn.ensureFluidControl();
		Util.classify(cn, table, rows, judgeFields, for_insert, for_update);
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		// Each unsupported operation puts the concrete class name in its exception message, which
		// shows which connector lacks the feature.
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		cn.ensureFluidControl();
		// The cast requires a JdbcConnectionWrapper; any other ConnectionWrapper fails here.
		JdbcConnectionWrapper jc = (JdbcConnectionWrapper) cn;
		return TableUtil.doAction(jc, data, mainTable, entryTables, judgeFields, actions);
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
			Map<String, List<String>> judgeFields, String proxy_user) {
		cn.ensureFluidControl();
		// The handler class is instantiated by name on every call. It receives a JdbcContext
		// around the same connection.
		TargetDataHandler h = (TargetDataHandler) ReflectionUtil.newInstance(targetDataHandler);
		return h.exec(new JdbcContext((JdbcConnectionWrapper) cn), data, judgeFields, proxy_user);
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity,
			String[] events, Map<String, Object> requires) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	/**
	 * A subclass may override either this cfg-aware variant or the three-argument one; if it
	 * overrides neither, the chain ends in UnsupportedOperationException.
	 */
	protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg)
			throws SQLException {
		return createDataSource(url, user, password);
	}

	protected DataSource createDataSource(String url, String user, String password) throws SQLException {
		throw new UnsupportedOperationException(getClass().getName());
	}

	protected String getURL(DynamicObject cfg) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
		// Configurations that differ only in other cfg fields share one pool unless a subclass
		// extends this key.
		return url + ";" + user + ";" + password;
	}

	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		throw new UnsupportedOperationException(getClass().getName());
	}

	@Override
	public void invokeCallbackHandler(ConnectionWrapper cn, String callbackHandler, Map<String, Object> response) {
		cn.ensureFluidControl();
		CallbackHandler h = (CallbackHandler) ReflectionUtil.newInstance(callbackHandler);
		h.handle(new JdbcContext((JdbcConnectionWrapper) cn), response);
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// Only the type is checked, case-insensitively against TABLE; metaFullname and the
		// connection are ignored.
		return MetaType.TABLE.name().equalsIgnoreCase(type);
	}

	@Override
	public List<String> getTables(ConnectionWrapper cn) {
		cn.ensureFluidControl();
		ResultSet rs1 = null;
		try {
			JdbcConnectionWrapper jc = (JdbcConnectionWrapper) cn;
			DatabaseMetaData meta = jc.getMetaData();
			String catalog = meta.getConnection().getCatalog();
			String schema = Table.getSchema(meta);
			// Unlike getMetaList, this lists tables only, without views.
			rs1 = meta.getTables(catalog, schema, "%", new String[] { "TABLE" });
			List<String> tables = new ArrayList<String>(128);
			while (rs1.next()) {
				tables.add(rs1.getString("TABLE_NAME"));
			}
			return tables;
		} catch (SQLException e) {
			throw DatabaseError.META_QUERY_FAILURE.wrap(e);
		} finally {
			DbUtil.close(rs1);
		}
	}

	/**
	 * This only empties the cache map; it does not itself close any connection.
	 */
	protected static void clearProviders() {
		connProviders.clear();
	}

	/**
	 * Static, so one map of pools is shared by every factory subclass. getConnectionPool does its
	 * lookups and insertions under this map's lock.
	 */
	private static Map<String, JDBCConnectionPool> connProviders = new HashMap<>(16);

	private static final Collator STRING_COMPARATOR = Collator.getInstance(Locale.CHINA);

}
