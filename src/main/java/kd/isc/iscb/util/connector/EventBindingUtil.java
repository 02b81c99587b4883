/*
 * Writes and maintains the subscription and event-queue tables. saveEvents replaces one trigger's
 * subscription for a hub and entity by deleting and then inserting a row, and EventBindingCache
 * reads those rows back with splitEvents, the inverse of joinEvents. saveEventArgs queues one
 * event row in state W or E, repush returns chosen rows to W, and removeLog purges old rows by
 * creation milliseconds. Every statement goes through DbUtil with a JDBC type list parallel to its
 * values. Callers supply the connection, so whether delete and insert run in one transaction
 * depends on the caller.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 事件绑定：触发方案对实体事件的订阅（T_ISCB_CON_EVT_BND），以及事件发生时保存的待推送数据（T_ISCB_CON_EVT_QUE）。
 * <p>
 * T_ISCB_CON_EVT_BND(fid, fisc_hub, fentity, ftrigger_type, ftrigger_id, fevents, frequired_fields)：fevents 为逗号分隔的事件，
 * frequired_fields 为所需字段的 JSON。<br>
 * T_ISCB_CON_EVT_QUE(fid, fisc_hub, ftrigger_type, ftrigger_id, fentity, foperation, fboid, fdata, ferror, fstate,
 * fcreated_time, fmodified_time)：fstate 为 W（待推送）、S（成功）、F（推送失败）、E（读取数据出错）。
 */
public final class EventBindingUtil {

	/** 触发方案类型 */
	public enum TriggerType {
		/** 启动方案（数据集成） */
		DataCopyTrigger,
		/** API 任务（事件触发） */
		APITrigger,
		/** 单据消息发布 */
		EntityEventTrigger,
		/** 服务流程的事件启动 */
		ServiceFlowTrigger,
		/** 服务流程中的等待事件 */
		ServiceFlowEventWaiting
	}

	/**
	 * The only states this class writes; removeLog and repush also compare against W.
	 */
	private static final String STATE_WAITING = "W";
	private static final String STATE_ERROR = "E";

	private static final String BINDING_TABLE = "T_ISCB_CON_EVT_BND";
	private static final String QUEUE_TABLE = "T_ISCB_CON_EVT_QUE";

	private EventBindingUtil() {
	}

	/**
	 * 保存（替换）触发方案对实体事件的订阅
	 */
	public static void saveEvents(Connection cn, String iscHub, String entity, TriggerType type, long triggerId,
			String[] events, Map<String, Object> requires) {
		// Deleting by the same four keys first leaves one row per hub, entity, type and trigger id
		// after each save, so saving repeatedly does not pile up duplicates.
		deleteEvents(cn, iscHub, entity, type, triggerId);
		String sql = "INSERT INTO " + BINDING_TABLE
				+ " (fid, fisc_hub, fentity, ftrigger_type, ftrigger_id, fevents, frequired_fields) VALUES (?,?,?,?,?,?,?)";
		// Takes the high 64 bits of a random UUID and clears the sign bit, so the id is never
		// negative.
		long id = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
		// Events are stored as a trimmed comma list and requires as JSON text, or null when no map
		// is given.
		List<Object> values = Arrays.<Object> asList(id, iscHub, entity, type.name(), triggerId, joinEvents(events),
				requires == null ? null : Json.toString(requires));
		// One JDBC type per value, in the same order as the values list.
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT,
				Types.VARCHAR, Types.VARCHAR);
		DbUtil.executeUpdate(cn, sql, values, types);
	}

	private static String joinEvents(String[] events) {
		StringBuilder sb = new StringBuilder();
		// For {" save ", null, "", "audit"} the result is "save,audit"; an array holding only
		// blanks yields an empty string.
		for (String e : events) {
			if (e == null || e.trim().isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(e.trim());
		}
		return sb.toString();
	}

	/**
	 * 删除触发方案对实体事件的订阅
	 */
	public static void deleteEvents(Connection cn, String iscHub, String entity, TriggerType type, long triggerId) {
		// Matches with exact equality, so entity and event case matter here although the cache
		// lower-cases them.
		String sql = "DELETE FROM " + BINDING_TABLE
				+ " WHERE fisc_hub = ? AND fentity = ? AND ftrigger_type = ? AND ftrigger_id = ?";
		DbUtil.executeUpdate(cn, sql, Arrays.<Object> asList(iscHub, entity, type.name(), triggerId),
				Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
	}

	/**
	 * 保存一次事件的数据（待推送），返回事件 id。error 不为空表示读取数据时出错，不再推送。
	 */
	public static String saveEventArgs(Connection cn, String entity, String operation, String boid, String iscHub,
			String triggerType, long triggerId, String data, String error) {
		// A UUID's text without dashes is 32 hex characters.
		String id = UUID.randomUUID().toString().replace("-", "");
		// 创建时间以毫秒数保存（日志查询与失败统计按毫秒比较）
		long created = System.currentTimeMillis();
		// Built from the same instant as the millisecond value, so created and modified times of a
		// new row agree.
		Timestamp now = new Timestamp(created);
		String sql = "INSERT INTO " + QUEUE_TABLE + " (fid, fisc_hub, ftrigger_type, ftrigger_id, fentity, foperation,"
				+ " fboid, fdata, ferror, fstate, fcreated_time, fmodified_time) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
		List<Object> values = Arrays.<Object> asList(id, iscHub, triggerType, triggerId, entity, operation, boid, data,
				error, error == null ? STATE_WAITING : STATE_ERROR, created, now);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR,
				Types.VARCHAR, Types.VARCHAR, Types.CLOB, Types.CLOB, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP);
		DbUtil.executeUpdate(cn, sql, values, types);
		return id;
	}

	/**
	 * 把指定事件重新置为待推送
	 */
	public static int repush(Connection cn, List<Object> ids) {
		int count = 0;
		// ferror IS NULL keeps rows that failed while reading data in their state; only error-free
		// rows return to W.
		String sql = "UPDATE " + QUEUE_TABLE + " SET fstate = ?, fmodified_time = ? WHERE fid = ? AND ferror IS NULL";
		// One timestamp is shared by every row reset in this call.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR);
		for (Object id : ids) {
			if (id == null) {
				continue;
			}
			// Each id runs as its own statement and adds its affected-row count, so unknown or
			// errored ids add 0.
			count += DbUtil.executeUpdate(cn, sql, Arrays.<Object> asList(STATE_WAITING, now, id.toString()), types);
		}
		return count;
	}

	/**
	 * 删除 keepDays 天以前的事件记录；state 不为空时只删该状态的记录。返回删除的行数
	 */
	public static int removeLog(Connection cn, int keepDays, String state) {
		// 24L makes the product a long: 7 days gives 604,800,000 ms, and 30 days gives
		// 2,592,000,000 ms, which exceeds Integer.MAX_VALUE and would overflow in int arithmetic.
		long before = System.currentTimeMillis() - keepDays * 24L * 3600 * 1000;
		List<Object> values = new ArrayList<Object>(2);
		List<Integer> types = new ArrayList<Integer>(2);
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(QUEUE_TABLE).append(" WHERE fcreated_time < ?");
		values.add(before);
		types.add(Types.BIGINT);
		// An explicit state, W included, deletes old rows in just that state.
		if (state != null) {
			sql.append(" AND fstate = ?");
			values.add(state);
			types.add(Types.VARCHAR);
		} else {
			// Without a state, waiting rows are kept however old they are, so events not yet
			// pushed survive purging.
			sql.append(" AND fstate <> ?");
			values.add(STATE_WAITING);
			types.add(Types.VARCHAR);
		}
		return DbUtil.executeUpdate(cn, sql.toString(), values, types);
	}

	/**
	 * 检查触发方案的监听事件和所需字段已设置
	 */
	public static void checkParams(String[] events, Map<String, Object> requires, String title, String number,
			String name) {
		// Events holding only null or blank entries count as none.
		boolean hasEvent = false;
		if (events != null) {
			for (String e : events) {
				if (e != null && !e.trim().isEmpty()) {
					hasEvent = true;
					break;
				}
			}
		}
		// Events are checked before fields, so when both are missing the events message is
		// reported.
		if (!hasEvent) {
			throw new IscBizException(String.format(ResManager.loadKDString("%1$s（%2$s %3$s）没有设置监听的事件。",
					"EventBindingUtil_0", "isc-iscb-util"), title, number, name));
		}
		// An empty map is rejected just like a null one.
		if (requires == null || requires.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("%1$s（%2$s %3$s）没有设置需要的字段。",
					"EventBindingUtil_1", "isc-iscb-util"), title, number, name));
		}
	}

	/**
	 * Inverse of joinEvents used by EventBindingCache: "save, ,audit" gives [save, audit], and
	 * null or blank text gives an immutable empty list.
	 */
	static List<String> splitEvents(String events) {
		if (events == null || events.trim().isEmpty()) {
			return Collections.emptyList();
		}
		List<String> list = new ArrayList<String>();
		for (String e : events.split(",")) {
			String s = e.trim();
			if (!s.isEmpty()) {
				list.add(s);
			}
		}
		return list;
	}
}
