/*
 * Helpers on t_isc_content_search in the ISCB database: clearing the current user's earlier
 * results, marking result rows handled, and running a parameterized query. Each helper opens a
 * connection and closes it in finally.
 */
package kd.isc.iscb.platform.core.content;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class SearchUtil {

	/**
	 * 清除当前登录用户上次搜索结果
	 */
	public static void clearMatchResultTable() {
		// fcreator holds the current user id, the same value SearchItem.values writes, so only
		// this user's rows are deleted.
		String sql = "delete from t_isc_content_search where fcreator = ?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn, sql,
					Collections.singletonList(Long.valueOf(RequestContext.get().getCurrUserId())),
					Collections.singletonList(Integer.valueOf(Types.BIGINT)));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 将一批数据标记为已处理
	 * @param ids ID列表
	 * @return 成功执行记录行数
	 */
	public static int markDataHandled(List<Object> ids) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, getSql(ids), Collections.emptyList(), Collections.emptyList());
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static String getSql(List<Object> ids) {
		// The ids are joined with commas into the IN list, so [1, 2] gives "... where fid in
		// (1,2)". Status 'Y' marks a row handled, in contrast to the 'D' that new rows are
		// inserted with.
		StringBuilder sql = new StringBuilder("update t_isc_content_search set fstatus='Y' where fid in (");
		sql.append(StringUtil.join(ids, ","));
		sql.append(")");
		return sql.toString();
	}

	public static List<DataRow> query(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			return DbUtil.executeList(cn, sql, values, types);
		} finally {
			DbUtil.close(cn);
		}
	}
}
