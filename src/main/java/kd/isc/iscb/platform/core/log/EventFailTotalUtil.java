/*
 * Counts failed events for each event-capable connection and stores the counts. getEventDbLinkList
 * lists the candidate links, and getIscHub gives the hub key used in the event queue. queryTotal
 * counts failed rows for that hub over the last given number of days. The save methods upsert one
 * result row per link and day count, recording -1 plus a message when counting failed.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.EventUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 事件触发失败数统计：统计各苍穹连接（自有系统、星瀚/苍穹）最近若干天事件队列中处理失败的事件数，
 * 结果保存在 T_ISCB_EVT_FAIL_TOTAL（每个连接、每个天数一行）
 */
public class EventFailTotalUtil {

	private static final String TYPE_SELF = "self";
	private static final String TYPE_IERP = "ierp";
	private static final long ONE_DAY = 24L * 3600 * 1000;

	/**
	 * 可推送事件的连接（自有系统、苍穹）：fid, fdatabase_type
	 */
	public static List<Map<String, Object>> getEventDbLinkList() {
		String sql = "SELECT fid, fdatabase_type FROM t_isc_database_link WHERE fdatabase_type IN (?, ?)";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<DataRow> rows = DbUtil.executeList(cn, sql, Arrays.<Object>asList(TYPE_SELF, TYPE_IERP),
					Arrays.asList(Types.VARCHAR, Types.VARCHAR));
			// The DataRow results are copied into a new list of maps before the connection is
			// closed.
			return new ArrayList<Map<String, Object>>(rows);
		} finally {
			DbUtil.close(cn, false);
		}
	}

	/**
	 * 连接在事件队列中使用的ISC标识：自有系统统一为 {self}
	 */
	public static String getIscHub(long linkId, String dbType) {
		if (TYPE_SELF.equals(dbType)) {
			// Self links share EventUtil.SELF instead of having a hub per link.
			return EventUtil.SELF;
		}
		return ConnectorUtil.getIscHub(linkId);
	}

	/**
	 * 最近 daysBefore 天内处理失败的事件数
	 */
	public static int queryTotal(ConnectionWrapper cn, String iscHub, int daysBefore) {
		String sql = "SELECT COUNT(*) FROM T_ISCB_CON_EVT_QUE WHERE fisc_hub = ? AND fstate = 'F' AND fcreated_time >= ?";
		// daysBefore × ONE_DAY is computed as a long; for 3 days, from is now minus 259 200 000
		// ms. fcreated_time is compared as a BIGINT millisecond count.
		long from = System.currentTimeMillis() - daysBefore * ONE_DAY;
		// The count is narrowed to int.
		return (int) cn.executeCount(sql, Arrays.<Object>asList(iscHub, from), Arrays.asList(Types.VARCHAR, Types.BIGINT));
	}

	public static void saveEventLogTotal(long linkId, String dbType, int daysBefore, int failTotal) {
		// A single space stands for "no message" on success.
		save(linkId, dbType, daysBefore, failTotal, " ");
	}

	/**
	 * 统计失败时记录原因，失败数记为-1
	 */
	public static void saveEventLogFail(long linkId, String dbType, int daysBefore, String message) {
		// -1 marks a failed count, and the message is cut to 255 characters.
		save(linkId, dbType, daysBefore, -1, StringUtil.trim(message, 255));
	}

	private static void save(long linkId, String dbType, int daysBefore, int total, String message) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String update = "UPDATE T_ISCB_EVT_FAIL_TOTAL SET fdatabase_type=?, ftotal=?, fmessage=?, fmodifytime=? WHERE fdblink=? AND fdays_before=?";
			// Updates first, keyed by link and day count; only when no row matched is a new row
			// inserted with a generated id, so each pair keeps one row.
			int count = DbUtil.executeUpdate(cn, update, Arrays.<Object>asList(dbType, total, message, now, linkId, daysBefore),
					Arrays.asList(Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.INTEGER));
			if (count == 0) {
				String insert = "INSERT INTO T_ISCB_EVT_FAIL_TOTAL (fid, fdblink, fdatabase_type, fdays_before, ftotal, fmessage, fmodifytime) VALUES (?,?,?,?,?,?,?)";
				DbUtil.executeUpdate(cn, insert,
						Arrays.<Object>asList(DB.genLongId("T_ISCB_EVT_FAIL_TOTAL"), linkId, dbType, daysBefore, total, message, now),
						Arrays.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
								Types.TIMESTAMP));
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
