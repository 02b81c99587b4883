/*
 * Deprecated PostgreSQL variant of the JDBC connector, which presents each table as an entity
 * rather than as a table or view. getMetaList relabels every entry as ENTITY, hasMetaData accepts
 * only ENTITY, and getEntityInfo describes a table together with four fixed actions: save, insert,
 * update and delete. Reads go through PostgreUtil.get and single records through
 * TableUtil.doAction. Batches are split by PostgreUtil into rows to insert and rows to update
 * before they are written. query, doBizAction and doBatchBizAction each call ensureFluidControl
 * before doing any work.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.postgresql.PostgreUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.PostgreSqlDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;

import org.postgresql.ds.PGSimpleDataSource;

@Deprecated
public final class PgSqlConnectionFactory extends AbstractConnectionFactory {

	@Override
	protected DataSource createDataSource(String url, String user, String password) throws SQLException {
		// Only the URL, credentials and a 30-second login timeout are set here; no socket timeout
		// is configured.
		PGSimpleDataSource ods = new PGSimpleDataSource();
		ods.setUrl(url);
		ods.setUser(user);
		ods.setPassword(password);
		ods.setLoginTimeout(30);
		return ods;
	}

	@Override
	protected String getURL(DynamicObject cfg) {
		String server = cfg.getString("server_ip");
		int port = cfg.getInt("server_port");
		String database = cfg.getString("sql_database");
		// jdbc:postgresql://127.0.0.1:5432/postgres
		String url = "jdbc:postgresql://" + server + ":" + port + "/" + database;
		String charset = D.s(cfg.getString("charset"));
		if (charset != null) {
			// When present, the charset becomes the URL's first and only query parameter.
			url += "?characterEncoding=" + charset;
		}
		return url;
	}

	@Override
	public char getQuot() {
		return '"';
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		Map<String, MetaType> metaList = super.getMetaList(cn);
		// Rewrites the values in place on the map returned by the superclass, so every listed name
		// is reported as ENTITY whatever its type in the database.
		for (Map.Entry<String, MetaType> entry : metaList.entrySet()) {
			entry.setValue(MetaType.ENTITY);
		}
		return metaList;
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
		// For example, topN 20 yields SELECT * FROM (...)X LIMIT 20 OFFSET 0.
		return "SELECT * FROM (" + sql + ")X LIMIT " + topN + " OFFSET 0";
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		return MetaType.valueOf(type) == MetaType.ENTITY;
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper connectionWrapper, String table_name) {
		JdbcConnectionWrapper cn = (JdbcConnectionWrapper) connectionWrapper;
		// Starts from the superclass's table description and overrides its identity fields. type
		// becomes ENTITY, full_name is the name as given, title is the name upper-cased, and name
		// is the 32-bit Murmur hash of the table name. The result is returned as a one-element
		// immutable list.
		Map<String, Object> map = super.getTableInfo(cn, table_name);
		map.put("type", MetaType.ENTITY.name());
		map.put("full_name", table_name);
		map.put("title", table_name.toUpperCase());
		map.put("name", Hash.mur32(table_name));
		map.put("actions", buildActionList());
		return Collections.singletonList(map);
	}

	private List<Map<String, Object>> buildActionList() {
		List<Map<String, Object>> actionList = new ArrayList<>();
		actionList.add(buildActionMap("_SAVE", 1, ResManager.loadKDString("（数据表 - 保存）", "PgSqlConnectionFactory_1", "isc-iscb-platform-core", new Object[] {}), "save"));
		actionList.add(buildActionMap("_INSERT", 2, ResManager.loadKDString("（数据表 - 新增）", "PgSqlConnectionFactory_2", "isc-iscb-platform-core", new Object[] {}), "insert"));
		actionList.add(buildActionMap("_UPDATE", 3, ResManager.loadKDString("（数据表 - 修改）", "PgSqlConnectionFactory_3", "isc-iscb-platform-core", new Object[] {}), "update"));
		actionList.add(
				buildActionMap("_DELETE", 4, ResManager.loadKDString("（数据表 - 删除）", "PgSqlConnectionFactory_4", "isc-iscb-platform-core", new Object[] {}), "delete"));
		return actionList;
	}

	/**
	 * index fixes the display order from 1 to 4, and type carries the action key: save, insert,
	 * update or delete.
	 */
	private Map<String, Object> buildActionMap(String name, int index, String label, String type) {
		Map<String, Object> action = new HashMap<>();
		action.put("name", name);
		action.put("index", index);
		action.put("label", label);
		action.put("type", type);
		return action;
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filterList,List<Map<String, String>> sortList) {
		// An empty field selection is rejected with a localized error before flow control or the
		// query runs.
		if (CollectionUtils.isEmpty(requires)) {
			throw new KDBizException(ResManager.loadKDString("查询字段为空", "PgSqlConnectionFactory_0", "isc-iscb-platform-core", new Object[] {}));
		}
		cn.ensureFluidControl();
		return PostgreUtil.get(cn, entity, requires, filterList, sortList);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String,List<String>> judgeFields, List<String> actions,String proxy_user) {
		cn.ensureFluidControl();
		try {
			JdbcConnectionWrapper jc = (JdbcConnectionWrapper)cn;
			// Any failure is rethrown as a KDBizException that carries only the message; the
			// original exception is not chained as its cause.
			return TableUtil.doAction(jc, data, cn.getTable(entity), Collections.emptyMap(), judgeFields, actions);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}


	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch,String pk,
			Map<String,List<String>> judgeFields, String action,String proxy_user) {
		cn.ensureFluidControl();
		List<Map<String, Object>> for_insert = new ArrayList<>();
		List<Map<String, Object>> for_update = new ArrayList<>();
		Table table = cn.getTable(entity);
		// Judge fields are read under the key "$". A single field takes PostgreUtil's single-key
		// path, and more than one takes the multi-key path. Both paths fill for_insert and
		// for_update from the batch, and doBatchAction then writes them under the requested
		// action.
		List<String> judgeFieldList = judgeFields.get("$");
		if (judgeFieldList.size()==1) {
			PostgreUtil.handleOneKey(cn, table, judgeFieldList.get(0), for_insert, for_update, batch);
		} else {
			PostgreUtil.handleMultiKey(cn, table, judgeFieldList, for_insert, for_update, batch);
		}
		return PostgreUtil.doBatchAction(cn, table, action, for_insert, for_update, entity, judgeFieldList);
	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		return true;
	}

	@Override
	public DbType getDatabaseType() {
		return new PostgreSqlDbType();
	}
}
