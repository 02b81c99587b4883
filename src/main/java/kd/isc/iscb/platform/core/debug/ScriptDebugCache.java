/*
 * Holds script-debugging state per account in the debuggers map: the debugging user, a buffer of
 * script log entries, the breakpoints currently suspended and the last expression result. Each
 * method driven by the request context reads the user and account from RequestContext, applies the
 * change locally through the matching mq method, then broadcasts that method name with the same
 * arguments so other nodes apply it too. Readers poll with a timestamp and get null when logsTs or
 * breakpointsTs has not moved past it. A self-rescheduling daemon task drops entries whose
 * lastAccessTime is more than 10 seconds old and resumes their suspended breakpoints.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.Buffer;
import kd.isc.iscb.util.debugger.DebugCoordinator;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.SimpleFC;

public class ScriptDebugCache {

	/**
	 * Returns a volatile copy of debuggers.size(), refreshed by enable, disable and the daemon
	 * task, so callers can test for any debugger without touching the map.
	 */
	public static int getDebuggerCount() {
		return debuggerCount;
	}

	/**
	 * 判断脚本调试状态
	 * 
	 * @return
	 */
	public static boolean isDebugEnabled() {
		// Early exit when no debugger exists on this node, which skips both the RequestContext
		// read and the map lookup.
		if (debuggerCount == 0) {
			return false;
		}
		return debuggers.containsKey(getKey());
	}

	/**
	 * 判断是否输出脚本日志（未被忽略）
	 * 
	 * @return
	 */
	public static boolean isLogsEnabled() {
		if (debuggerCount == 0) {
			return false;
		}
		Item item = debuggers.get(getKey());
		if (item == null) {
			return false;
		}
		return !item.logsIgnored;
	}

	/**
	 * 开启脚本调试
	 */
	public static void enableDebug() {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		// The broadcast names this class and the method to run with these arguments, so renaming
		// mqEnableDebug or changing its parameters breaks delivery to other nodes; the same holds
		// for every mq method below.
		mqEnableDebug(userId, accountId);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqEnableDebug", new Object[] { userId, accountId });
	}

	/**
	 * 清除脚本日志
	 */
	public static void clearLogs() {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqClearLogs(userId, accountId);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqClearLogs", new Object[] { userId, accountId });
	}

	/**
	 * 修改脚本日志输出的忽略状态
	 * 
	 * @param ignored
	 */
	public static void setLogsIgnored(boolean ignored) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqSetLogsIgnored(userId, accountId, ignored);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqSetLogsIgnored", new Object[] { userId, accountId, ignored });
	}

	/**
	 * 关闭脚本调试
	 */
	public static void disableDebug() {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqDisableDebug(userId, accountId);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqDisableDebug", new Object[] { userId, accountId });
	}

	/**
	 * 写入脚本调试日志
	 * 
	 * @param log
	 */
	static void pushLog(Map<String, Object> log) {
		// Goes through the SCRIPT_DEBUG_LOG flow-control key, whose limit mqEnableDebug sets to 5.
		SimpleFC.visitByKey("SCRIPT_DEBUG_LOG");
		// A fresh id for each entry lets mqPushLog drop the same entry if it arrives twice in a
		// row.
		log.put("id", Hash.mur16(UUID.randomUUID()));
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqPushLog(userId, accountId, log);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqPushLog", new Object[] { userId, accountId, log });
	}

	/**
	 * 添加断点信息
	 * 
	 * @param log
	 */
	static void attachBreakpoint(Map<String, Object> log) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqAttachBreakpoint(userId, accountId, log);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqAttachBreakpoint", new Object[] { userId, accountId, log });
	}

	/**
	 * 更新在调试过程中添加或删除的断点信息
	 * 
	 * @param breakpoints
	 */
	static void refreshBreakpoints(String breakpointId, List<Map<String, Object>> breakpoints) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqRefreshBreakpoints(userId, accountId, breakpointId, breakpoints);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqRefreshBreakpoints", new Object[] { userId, accountId, breakpointId, breakpoints });
	}

	public static void mqRefreshBreakpoints(String userId, String accountId, String breakpointId,
			List<Map<String, Object>> breakpoints) {
		// Only a breakpoint still registered for this account is updated, and an unknown id is
		// ignored; bumping breakpointsTs makes the next getBreakpoints poll return fresh data.
		Item item = debuggers.get(accountId);
		if (item != null) {
			Map<String, Object> log = item.breakpoints.get(breakpointId);
			if (log != null) {
				log.put("breakpoints", breakpoints);
				item.breakpointsTs = System.currentTimeMillis();
			}
		}
	}

	/**
	 * 移除断点
	 * 
	 * @param id
	 */
	static void removeBreakpoint(String id) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqRemoveBreakpoint(userId, accountId, id);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqRemoveBreakpoint", new Object[] { userId, accountId, id });
	}

	/**
	 * 发送表达式求值结果
	 * 
	 * @param id
	 * @param expr
	 * @param result
	 */
	static void setExprResult(String id, String expr, String result) {
		RequestContext ctx = RequestContext.get();
		String userId = ctx.getUserId();
		String accountId = ctx.getAccountId();
		mqSetExprResult(userId, accountId, id, expr, result);
		BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(),
				"mqSetExprResult", new Object[] { userId, accountId, id, expr, result });
	}

	/**
	 * 获取表达式求值结果
	 * 
	 * @param id
	 * @param expr
	 * @return
	 */
	public static String getExprResult(String id, String expr) {
		RequestContext ctx = RequestContext.get();
		Item item = debuggers.get(ctx.getAccountId());
		if (item == null) {
			return null;
		}
		// Returns a result only for the exact breakpoint id and expression last stored by
		// mqSetExprResult, so a poll for an older expression, or one made before evaluation
		// finished, gets null.
		if (Objects.equals(id, item.breakpoint) && Objects.equals(expr, item.expr)) {
			return item.result;
		}
		return null;
	}

	/**
	 * 获取断点信息
	 * 
	 * @param id
	 * @return
	 */
	public static Map<String, Object> getBreakpointInfo(String id) {
		RequestContext ctx = RequestContext.get();
		Item item = debuggers.get(ctx.getAccountId());
		if (item != null) {
			return item.breakpoints.get(id);
		}
		return null;
	}

	public static void mqSetExprResult(String userId, String accountId, String id, String expr, String result) {
		Item item = debuggers.get(accountId);
		// Results for a breakpoint that is no longer attached are dropped, so a late evaluation
		// cannot store state after the breakpoint was removed.
		if (item != null && item.breakpoints.containsKey(id)) {
			item.breakpoint = id;
			item.expr = expr;
			item.result = result;
			item.breakpointsTs = System.currentTimeMillis();
		}
	}

	public static void mqRemoveBreakpoint(String userId, String accountId, String id) {
		Item item = debuggers.get(accountId);
		if (item != null) {
			item.breakpoints.remove(id);
			// Bumped even when the id was absent, so pollers refresh anyway.
			item.breakpointsTs = System.currentTimeMillis();
		}
	}

	/**
	 * Polling read of suspended breakpoints: an empty list when this account has no debugger, null
	 * when breakpointsTs is not newer than ts, and otherwise a copy sorted newest first.
	 */
	public static Collection<Map<String, Object>> getBreakpoints(long ts) {
		Item item = debuggers.get(getKey());
		if (item == null) {
			return Collections.emptyList();
		}
		if (item.breakpointsTs <= ts) {
			// 如果当前无断点信息需要更新，返回null
			return null;
		}
		ArrayList<Map<String, Object>> logs = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> log : item.breakpoints.values()) {
			logs.add(log);
		}
		Collections.sort(logs, new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> first, Map<String, Object> second) {
				String s1 = (String) first.get("time");
				String s2 = (String) second.get("time");
				// The time values are HH:mm:ss.SSS strings, so string order matches time order
				// within one day, and the negation makes it descending; for example 10:00:01.000
				// sorts before 09:59:59.999.
				return -s1.compareTo(s2);
			}
		});
		return logs;
	}

	/**
	 * 获取脚本调试日志
	 * 
	 * @return
	 */
	public static Collection<Map<String, Object>> getDebugLogs(long logsTs) {
		// Returns the same three kinds of result as getBreakpoints: an empty list, null for no
		// change, or a copy.
		Item item = debuggers.get(getKey());
		if (item == null) {
			return Collections.emptyList();
		}
		if (item.logsTs <= logsTs) {
			// 如果当前无日志需要更新，返回null
			return null;
		}
		LinkedList<Map<String, Object>> logs;
		// Copies under the buffer's lock, which mqPushLog and mqClearLogs also take; addFirst
		// reverses the buffer's iteration order.
		synchronized (item.logs) {
			logs = new LinkedList<Map<String, Object>>();
			for (Map<String, Object> log : item.logs) {
				logs.addFirst(log);
			}
		}
		return logs;
	}

	public static void mqDisableDebug(String userId, String accountId) {
		Item item = debuggers.get(accountId);
		// Only the user who owns the entry can end it, and a request from another user on the same
		// account is ignored. Suspended breakpoints are resumed before removal so their script
		// threads are not left waiting.
		if (item != null && item.user.equals(userId)) {
			resumeBreakpoints(item);
			debuggers.remove(accountId);
			debuggerCount = debuggers.size();
		}
	}

	public static void mqSetLogsIgnored(String userId, String accountId, boolean ignored) {
		Item item = debuggers.get(accountId);
		if (item != null) {
			item.logsIgnored = ignored;
		}
	}

	public static void mqPushLog(String userId, String accountId, Map<String, Object> log) {
		Item item = debuggers.get(accountId);
		if (item != null) {
			synchronized (item.logs) {
				// Only the most recent entry is compared, so a duplicate is caught only when it is
				// adjacent.
				Map<String, Object> last = item.logs.last();
				if (last == null) {
					item.logs.add(log);
				} else {
					// 避免重复写入同一条脚本日志
					if (!Objects.equals(last.get("id"), log.get("id"))) {
						item.logs.add(log);
					}
				}
			}
			// Updated even when the entry was a duplicate and was not added.
			item.logsTs = System.currentTimeMillis();
		}
	}

	public static void mqAttachBreakpoint(String userId, String accountId, Map<String, Object> log) {
		Item item = debuggers.get(accountId);
		if (item != null) {
			// Keyed by the UUID string the coordinator generated, which removeBreakpoint and
			// ScriptDebugSignal also use.
			item.breakpoints.put((String) log.get("id"), log);
			item.breakpointsTs = System.currentTimeMillis();
		}
	}

	/**
	 * Creates the entry for a new account or refreshes lastAccessTime on an existing one. This is
	 * the only place lastAccessTime moves, so callers must enable again within 10 seconds or the
	 * daemon task drops the entry. A second user enabling on the same account leaves the first
	 * user as owner.
	 */
	public static void mqEnableDebug(String userId, String accountId) {
		Item item = debuggers.get(accountId);
		if (item == null) {
			debuggers.put(accountId, new Item(userId));
			debuggerCount = debuggers.size();
		} else {
			item.lastAccessTime = System.currentTimeMillis();
		}
		SimpleFC.setMaxTpsByKey("SCRIPT_DEBUG_LOG", 5);
		// Safe to repeat: the cleanup task is scheduled only on the first call.
		submitDaemonTask();
	}

	public static String getDebugUser() {
		Item item = debuggers.get(getKey());
		if (item == null) {
			return null;
		}
		return D.s(ProxyUserUtil.get(item.user).get("name"));
	}

	public static String getDebugUserId() {
		Item item = debuggers.get(getKey());
		if (item == null) {
			return null;
		}
		return item.user;
	}

	public static void mqClearLogs(String userId, String accountId) {
		Item item = debuggers.get(accountId);
		if (item != null) {
			synchronized (item.logs) {
				item.logs.clear();
			}
			item.logsTs = System.currentTimeMillis();
		}
	}

	/**
	 * Entries are keyed by account alone, so an account has at most one debugger entry.
	 */
	private static String getKey() {
		RequestContext ctx = RequestContext.get();
		return ctx.getAccountId();
	}

	/**
	 * Synchronized together with daemonTaskReady so concurrent enables schedule the cleanup only
	 * once; the flag is never reset because the task reschedules itself.
	 */
	private static synchronized void submitDaemonTask() {
		if (daemonTaskReady) {
			return;
		}
		// With no context, or a context without a tenant id, a placeholder account and tenant
		// context is restored before scheduling.
		if (requestContextIsEmpty()) {
			setFakeContext();
		}
		innerSubmitDaemonTask();
		daemonTaskReady = true;
	}

	private static boolean requestContextIsEmpty() {
		RequestContext ctx = RequestContext.get();
		return ctx == null || D.s(ctx.getTenantId()) == null;
	}

	private static void setFakeContext() {
		RequestContext ctx = ContextUtil.createRequestContext("fake_account", "fake_tenant");
		RequestContextCreator.restoreForMQ(ctx);
	}

	private static void innerSubmitDaemonTask() {
		ScheduleManager.submit(new DaemonTask() {

			@Override
			public String getId() {
				return ScriptDebugCache.class.getName();
			}

			@Override
			public void run() {
				try {
					removeTimeoutDebuggers();
					// The count is refreshed after removals so the fast paths in isDebugEnabled
					// and isLogsEnabled see them.
					debuggerCount = debuggers.size();
				} catch (Throwable err) {
					Log log = LogFactory.getLog(ScriptDebugCache.class);
					log.warn("清理过期调试者失败", err);
				} finally {
					// Rescheduled in finally so cleanup keeps running after a failure.
					ScheduleManager.submit(this, 5);
				}
			}

			private void removeTimeoutDebuggers() {
				// For example, an entry last touched at t=0 is removed by the first run after
				// t=10000 ms.
				long deadline = System.currentTimeMillis() - 10000;
				Iterator<Map.Entry<String, Item>> it = debuggers.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, Item> e = it.next();
					if (e.getValue().lastAccessTime < deadline) {
						// Removed through the iterator, which ConcurrentHashMap allows during
						// iteration, and then its breakpoints are resumed.
						it.remove();
						resumeBreakpoints(e.getValue());
					}
				}
			}
		}, 5);
	}

	private static void resumeBreakpoints(Item item) {
		// Iterates over a snapshot of ids, because each resumed script thread later removes its
		// own id from this map through removeBreakpoint.
		for (Object id : item.breakpoints.keySet().toArray()) {
			ScriptDebugSignal.resume((String) id);
		}
	}

	private static volatile int debuggerCount = 0;

	static {
		// 将脚本调试协调者设为当前的调试协调者
		DebugCoordinator.REF.set(new ScriptDebugCoordinator());
	}
	/**
	 * Keyed by account id. Request threads, broadcast callbacks and the daemon task all reach this
	 * map.
	 */
	private static Map<String, Item> debuggers = new ConcurrentHashMap<String, Item>(64);
	/**
	 * Guarded by the synchronized submitDaemonTask.
	 */
	private static boolean daemonTaskReady = false;

	/**
	 * Per-account debugger state. Volatile fields are written by mq callbacks and read by polling
	 * requests without locking, and logs is guarded by its own monitor.
	 */
	private static class Item {
		private final String user;
		/**
		 * Refreshed only by mqEnableDebug, and compared by the daemon task against the current
		 * time minus 10000 ms.
		 */
		private volatile long lastAccessTime = System.currentTimeMillis();
		/**
		 * logsTs and breakpointsTs are change stamps that getDebugLogs and getBreakpoints compare
		 * with the caller's ts.
		 */
		private volatile long logsTs = System.currentTimeMillis();
		private volatile long breakpointsTs = System.currentTimeMillis();
		private volatile boolean logsIgnored = false;

		/**
		 * The last evaluated expression, its result and the id of the breakpoint it ran at, which
		 * getExprResult reads together.
		 */
		private volatile String expr;
		private volatile String result;
		private volatile String breakpoint;

		private final Buffer<Map<String, Object>> logs = new Buffer<Map<String, Object>>(64);
		private final ConcurrentHashMap<String, Map<String, Object>> breakpoints = new ConcurrentHashMap<String, Map<String, Object>>(
				64);

		Item(String user) {
			this.user = user;
		}
	}
}
