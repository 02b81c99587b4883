/*
 * Gives scripts a connection to a data source's system link, sharing connections per thread while
 * a pool is open. The pool lives in a ThreadLocal and counts nested create calls. Inside it,
 * getConnectionByDbLink reuses one connection per link id. Only the dispose that brings the depth
 * back to zero removes the pool and closes its connections.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;

/**
 * 数据源资源：在脚本中取得数据源的连接。
 * 服务流程执行期间（createConnectionPool 与 disposeConnectionPool 之间），同一线程对同一系统连接只打开一次，结束时统一关闭。
 */
public class DataSourceResource extends Resource {

	private static final ThreadLocal<Pool> POOL = new ThreadLocal<Pool>();

	public DataSourceResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		DynamicObject dataSource = getDynamicObject();
		ConnectionManager.checkConnection(dataSource);
		// The connection check runs on every eval, even when the pool already holds a connection
		// for this link.
		return getConnectionByDbLink(D.l(dataSource.getString("dblink_id")));
	}

	/** 开始使用连接池（可嵌套，与 disposeConnectionPool 成对调用） */
	public static void createConnectionPool() {
		Pool pool = POOL.get();
		if (pool == null) {
			pool = new Pool();
			POOL.set(pool);
		}
		pool.depth++;
	}

	/** 结束使用连接池，最外层结束时关闭池中所有连接 */
	public static void disposeConnectionPool() {
		Pool pool = POOL.get();
		if (pool == null) {
			return;
		}
		// Two creates then two disposes give depth 2, 1, 0, and only the second dispose closes
		// anything; a dispose with no pool is ignored.
		if (--pool.depth > 0) {
			return;
		}
		POOL.remove();
		for (ConnectionWrapper cn : pool.connections.values()) {
			ConnectorUtil.close(cn);
		}
	}

	/** 按系统连接ID取得连接：有连接池时复用池中的连接，否则新建（由调用者关闭） */
	public static ConnectionWrapper getConnectionByDbLink(long dbLink) {
		Pool pool = POOL.get();
		if (pool == null) {
			return ConnectionManager.getConnection(dbLink);
		}
		ConnectionWrapper cn = pool.connections.get(dbLink);
		if (cn == null) {
			cn = ConnectionManager.getConnection(dbLink);
			pool.connections.put(dbLink, cn);
		}
		return cn;
	}

	private static class Pool {
		private int depth;
		private final Map<Long, ConnectionWrapper> connections = new LinkedHashMap<Long, ConnectionWrapper>();
	}
}
