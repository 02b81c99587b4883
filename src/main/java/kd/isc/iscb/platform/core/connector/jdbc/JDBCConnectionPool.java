/*
 * Keeps idle JDBC connections in a list in return order, each stamped with the time it came back.
 * Connections are handed out wrapped in a JDBCConnectionProxy that is given this pool.
 * getConnection takes the oldest idle connection. It skips the test query for one returned under 5
 * seconds ago, and drops one whose test fails. It opens a new connection only when the list is
 * empty. As a scheduled task, run closes connections idle for more than 60 seconds, then resubmits
 * itself 30 seconds later.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import javax.sql.DataSource;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;

/**
 * JDBC连接池
 */
public class JDBCConnectionPool implements Task {

	// 数据库数据源,储存连接信息
	private DataSource ds;
	private String testSQL;
	private int validationQueryTimeOut;
	// 没有使用的连接,以及回收时间
	private LinkedList<Pair<Connection, Long>> notUsedConnections;
	private String id;

	JDBCConnectionPool(String key, DataSource ds, String testSQL) {
		// 保存连接信息：dataSource
		this.ds = ds;
		this.id = key;
		// Query timeout for the test statement, in seconds, as taken by Statement.setQueryTimeout.
		// It is read from the isc_validate_cn_query_timeout system property and defaults to 5.
		this.validationQueryTimeOut = D.i(System.getProperty("isc_validate_cn_query_timeout", "5"));
		this.testSQL = testSQL;
		this.notUsedConnections = new LinkedList<Pair<Connection, Long>>();

	}

	private boolean checkConnectionValid(Connection conn) {
		boolean valid = true;
		try(Statement st = conn.createStatement()) {//发起测试 SQL ，若无异常则证明连接有效
			st.setQueryTimeout(validationQueryTimeOut);
			st.execute(testSQL);
		}catch(Throwable ex) {
			// Any failure, a timeout included, hands the connection to DbUtil.close, so it is
			// neither reused nor put back in the list.
			valid = false;
			DbUtil.close(conn, false);
		}
		return valid;
	}

	/**
	 * 取得一个数据库连接.
	 * <p>
	 * 如果数据库连接池中有空闲连接，则从中返回，如果没有，则重新创建.
	 * 
	 * @return 一个数据库连接
	 * @throws SQLException
	 *             如果创建新连接失败
	 */
	public Connection getConnection() throws SQLException {
		Pair<Connection, Long> pair;
		// 从了连接池中已有连接中获取
		while ((pair = getPooledConnection()) != null) {
			if (isRecycledJustNow(pair)) { //如果连接是刚回收的，则直接返回。
				return new JDBCConnectionProxy(pair.getA(), this);
			}
			boolean isValid = checkConnectionValid(pair.getA());
			if (isValid) {
				return new JDBCConnectionProxy(pair.getA(), this);
			}
		}
		// 没有可用连接获取新连接
		Connection connection = ds.getConnection();
		return new JDBCConnectionProxy(connection, this);
	}

	/**
	 * 检查此连接是否是刚回收的
	 */
	private boolean isRecycledJustNow(Pair<Connection, Long> pair) {
		return System.currentTimeMillis() - pair.getB() < 5000;
	}

	private synchronized Pair<Connection, Long> getPooledConnection() {
		return notUsedConnections.isEmpty() ? null : notUsedConnections.removeFirst();
	}

	/**
	 * 回收不使用的连接
	 * @param connection
	 */
	public synchronized void recycle(Connection connection) {
		if (connection == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("回收的连接为空", "JDBCConnectionPool_0", "isc-iscb-platform-core"));
		}
		Pair<Connection, Long> pair = new Pair<Connection, Long>(connection, System.currentTimeMillis());
		notUsedConnections.addLast(pair);
	}
	
	private synchronized Connection takeTimeoutConnection() {
		if(notUsedConnections.isEmpty()) {
			return null;
		}
		
		// Only the head is checked. Recycling appends and borrowing removes from the front, so the
		// list stays ordered by return time. Once the head is under 60 seconds old, every later
		// entry is too.
		Pair<Connection, Long> p = notUsedConnections.getFirst();
		if(System.currentTimeMillis() - p.getValue() > 60000) {
			return notUsedConnections.removeFirst().getKey();
		}
		return null;
	}
	
	/**
	 * 定期关闭空闲超时的connection
	 */
	@Override
	public void run() {
		while(true) {
			Connection cn = takeTimeoutConnection();
			if(cn == null) {
				break;
			}
			DbUtil.close(cn, true);
		}
		// The task resubmits itself even when nothing was closed, so cleanup goes on for as long
		// as the pool exists.
		ScheduleManager.submit(this, 30);//30s后执行下一次清理
	}

	@Override
	public String getId() {
		return id;
	}

}
