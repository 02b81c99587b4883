/*
 * MySQL dialect with backtick quoting, LONGTEXT and LONGBLOB for unbounded values and TINYINT(1)
 * for booleans. Large reads are handled by raising the session's net_write_timeout instead of
 * toggling autocommit.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.isc.iscb.util.db.DbUtil;

/**
 * MySQL：反引号引用名称；大数据量读取时放宽会话的网络写超时，避免流式读取被服务器断开。
 */
public class MySqlDbType extends AbstractDbType {

	/**
	 * Seconds; an hour allows a slow streaming reader to keep consuming rows before the server
	 * gives up writing to it.
	 */
	private static final int BIG_QUERY_NET_WRITE_TIMEOUT = 3600;
	/**
	 * Restored by unsetBigQuery; the session's earlier value is never read, so the setting always
	 * ends at 60 seconds.
	 */
	private static final int DEFAULT_NET_WRITE_TIMEOUT = 60;

	@Override
	public char getQuotChar() {
		return '`';
	}

	@Override
	protected int maxVarcharLength() {
		return 16383;
	}

	@Override
	protected String textType() {
		return "LONGTEXT";
	}

	@Override
	protected String intType() {
		return "INT";
	}

	@Override
	protected String doubleType() {
		return "DOUBLE";
	}

	@Override
	protected String booleanType() {
		return "TINYINT(1)";
	}

	@Override
	protected String timestampType() {
		return "DATETIME";
	}

	@Override
	protected String binaryType() {
		return "LONGBLOB";
	}

	@Override
	public void setBigQuery(Connection src) throws SQLException {
		setNetWriteTimeout(src, BIG_QUERY_NET_WRITE_TIMEOUT);
	}

	@Override
	public void unsetBigQuery(Connection src) throws SQLException {
		setNetWriteTimeout(src, DEFAULT_NET_WRITE_TIMEOUT);
	}

	/**
	 * The statement is closed in finally, so it is released even when execute throws.
	 */
	private static void setNetWriteTimeout(Connection cn, int seconds) throws SQLException {
		Statement smt = cn.createStatement();
		try {
			smt.execute("SET SESSION net_write_timeout=" + seconds);
		} finally {
			DbUtil.close(smt);
		}
	}
}
