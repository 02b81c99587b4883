/*
 * Records each flow node's lifecycle in string maps held as runtime properties, so a trace can
 * later show status, start and end times, elapsed durations and run counts. The flow engine's
 * callbacks write a node's entry, keyed by node id, into an "acts" map, and taken transitions go
 * into a "trans" map. Nodes inlined from sub-flows get property names suffixed with the ids of
 * their enclosing sub-flow nodes. started also saves the runtime state once at least
 * auto_save_time seconds (minimum 5) have passed since the last save, tracked in a transient
 * property. getTraceInfo reads the top-level "acts" map back into labelled display values.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.parser.n.SubFlowInlined;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.s.QueryList;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.script.LifeScriptEngine;

public class ActivitySync implements NodeExecutionSync {

	/**
	 * Transient runtime property holding the epoch millis of the last state save; started reads it
	 * and then resets it.
	 */
	private static final String PRIOR_SYNC_TIME = "prior_sync_time";

	private static final String KEY_STATE = "state";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_END_TIME = "end_time";
	public static final String KEY_ELAPSED = "elapsed"; // 当次执行耗时毫秒数
	public static final String KEY_TOTAL_ELAPSED = "total_elapsed"; // 累计执行耗时毫秒数
	public static final String KEY_INFO = "info";

	@Override
	public String newId(VariableScope define, FlowRuntime runtime) {
		return null;
	}

	@Override
	public void begin(Execution e) {
		// The transition is recorded before the state so the path map also covers nodes reached
		// again.
		setPath(e);
		setState(e, KEY_STATE, "arrived");
		// Must follow setState: increaseCounter does no null checks and relies on setState having
		// just created both the acts map and this node's entry.
		increaseCounter(e);
	}

	@Override
	public void complete(Execution e) {
		// A truthy manual_complete property, as read by D.x, gives the state "manual_complete";
		// otherwise the state is "complete".
		String state = D.x(e.getProperty("manual_complete")) ? "manual_complete" : "complete";
		setState(e, KEY_STATE, state);
		// Stored as Timestamp.toString text; setElapsedTime parses start_time back from the same
		// format through D.t.
		setState(e, KEY_END_TIME, new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	@Override
	public void suspend(Execution e) {
		setState(e, KEY_STATE, "suspended");
	}

	@Override
	public void resume(Execution e) {
		setState(e, KEY_STATE, "running");
	}

	@Override
	public void fail(Execution e) {
		setState(e, KEY_STATE, "failed");
		setState(e, KEY_END_TIME, new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	@Override
	public void terminate(Execution e) {
		// Only the exact state "complete" is kept; any other state, including failed or
		// manual_complete, becomes "terminated". No elapsed time is recorded on this path.
		if (!"complete".equals(getState(e, KEY_STATE))) {
			setState(e, KEY_STATE, "terminated");
		}
		setState(e, KEY_END_TIME, new Timestamp(System.currentTimeMillis()).toString());
	}

	@Override
	public void reenter(Execution e) {
		// Re-entry only records the transition; state and run count are left as they were.
		setPath(e);
	}

	@Override
	public void ready(Execution e) {
		setState(e, KEY_STATE, "ready");
		// start_time is the base for setElapsedTime. A later run overwrites it, so elapsed always
		// covers the latest run only.
		setState(e, KEY_START_TIME, new Timestamp(System.currentTimeMillis()).toString());
	}

	/**
	 * Lazily set to now on first use, so the first started call of a runtime never saves: the
	 * elapsed time is 0, below the minimum interval of 5000 ms.
	 */
	private long getPriorSyncTime(FlowRuntime runtime) {
		Long prior = (Long) runtime.getTransientProperty(PRIOR_SYNC_TIME);
		if (prior == null) {
			prior = LifeScriptEngine.getNow();
			runtime.setTransientProperty(PRIOR_SYNC_TIME, prior);
		}
		return prior;
	}

	/**
	 * A node with no children, no callback and no SUB_FLOW_ID attribute has nothing left to wait
	 * for and is marked complete at once; any other node is marked started.
	 */
	static void setAppStarted(Execution e) {
		Node definition = (Node) e.getDefine();
		if (definition.getChildren().isEmpty() && definition.getCallback() == null
				&& definition.getAttribute("SUB_FLOW_ID") == null) {
			setState(e, KEY_STATE, "complete");
		} else {
			setState(e, KEY_STATE, "started");
		}
	}

	/**
	 * Restarts the auto-save interval from now.
	 */
	static void setPriorSyncTime(FlowRuntime runtime) {
		runtime.setTransientProperty(PRIOR_SYNC_TIME, LifeScriptEngine.getNow());
	}

	@Override
	public void started(Execution e) {
		setAppStarted(e);

		// 检查持久态是否已经保存、内容是否超限
		FlowRuntime runtime = e.getRuntime();
		long prior = getPriorSyncTime(runtime);
		// Interval in ms with a floor of 5 s: an auto_save_time of 2 gives max(2,5)*1000 = 5000,
		// and 30 gives 30000.
		int time = Math.max(D.i(e.getRuntime().getFlow().getAttribute("auto_save_time")), 5) * 1000;
		if (LifeScriptEngine.getNow() - prior >= time) {
			long procInstId = Long.parseLong(runtime.getId());
			// saveState returns the length of the saved content, which is checked against the
			// query result-size limit.
			int length = ProcessRuntime.saveState(procInstId, runtime, ProcessState.Running);
			int threshold = QueryList.getResultSetMaxSize();
			if (length > threshold) {
				// Throwing here skips setPriorSyncTime, so the next started call tries to save
				// again.
				throw new IscBizException(String.format(ResManager.loadKDString(
						"服务流程的上下文内容超过了上限“%s字符”。建议解决办法：调整服务流程设计，减少流程变量中存放的内容；或联系管理员调整JVM系统参数 ISC_QUERY_MAX_SIZE 增加上限。",
						"ActivitySync_13", "isc-iscb-platform-core"), threshold));
			}
			setPriorSyncTime(runtime);
		}
	}

	@Override
	public void leapOver(Execution e) {
		// A skipped node is closed like a completed one, with an end time and elapsed figures, but
		// with the state "ignored".
		setState(e, KEY_STATE, "ignored");
		setState(e, KEY_END_TIME, new Timestamp(System.currentTimeMillis()).toString());
		setElapsedTime(e);
	}

	/**
	 * Does nothing when there is no start time or the elapsed time is not positive. Example:
	 * started 1000 ms ago with total_elapsed "400" stores elapsed "1000" and total "1400".
	 */
	private void setElapsedTime(Execution e) {
		Timestamp started = D.t(getState(e, KEY_START_TIME));
		if (started == null) {
			return;
		}
		long elapsed = System.currentTimeMillis() - started.getTime();
		if (elapsed <= 0) {
			return;
		}
		long total_elapsed = D.l(getState(e, KEY_TOTAL_ELAPSED)) + elapsed;
		setState(e, KEY_ELAPSED, String.valueOf(elapsed));
		setState(e, KEY_TOTAL_ELAPSED, String.valueOf(total_elapsed));
	}

	/**
	 * Returns null when the property map or this node's entry does not exist yet; reading never
	 * creates anything.
	 */
	public static String getState(Execution e, String key) {
		String name = getStatePropertyName(e, "acts");
		@SuppressWarnings("unchecked")
		Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
		if (acts == null) {
			return null;
		}
		String id = e.getDefine().getId();
		@SuppressWarnings("unchecked")
		Map<String, String> info = (Map<String, String>) acts.get(id);
		if (info == null) {
			return null;
		}
		return info.get(key);
	}

	/**
	 * Creates the acts map (insertion-ordered by node) and the node's entry on demand. The entry
	 * is put back into acts each time so a newly created one gets attached.
	 */
	public static void setState(Execution e, String key, String value) {
		String name = getStatePropertyName(e, "acts");
		@SuppressWarnings("unchecked")
		Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
		if (acts == null) {
			acts = new LinkedHashMap<String, Object>();
			e.getRuntime().setProperty(name, acts);
		}
		String id = e.getDefine().getId();
		@SuppressWarnings("unchecked")
		Map<String, Object> info = (Map<String, Object>) acts.get(id);
		if (info == null) {
			info = new HashMap<String, Object>();
		}
		info.put(key, value);
		acts.put(id, info);
	}

	/**
	 * Maps the node id to its sub-flow id under "subflows", suffixed like acts. A second call for
	 * the same node replaces the earlier id.
	 */
	public static void recordSubFlowId(Execution e, String subFlowId) {
		String name = getStatePropertyName(e, "subflows");
		@SuppressWarnings("unchecked")
		Map<String, Object> subflows = (Map<String, Object>) e.getRuntime().getProperty(name);
		if (subflows == null) {
			subflows = new LinkedHashMap<String, Object>();
			e.getRuntime().setProperty(name, subflows);
		}
		subflows.put(e.getDefine().getId(), subFlowId);
	}

	/**
	 * Only the unsuffixed "acts" property is read. When a node has run once or never, single-run
	 * times are shown; when it has run more often, the count, total elapsed and last-run values
	 * are shown instead.
	 */
	public static Map<String, Object> getTraceInfo(FlowRuntime runtime, String nodeId) {
		Map<String, Object> data = new LinkedHashMap<String, Object>(16);
		data.put(ResManager.loadKDString("节点名称", "ActivitySync_3", "isc-iscb-platform-core"),
				runtime.getFlow().getNode(nodeId).getTitle());
		Map<String, Object> acts = (Map<String, Object>) runtime.getProperty("acts");
		if (acts != null) {
			Map<String, Object> info = (Map<String, Object>) acts.get(nodeId);
			if (info != null) {
				data.put(ResManager.loadKDString("节点状态", "ActivitySync_4", "isc-iscb-platform-core"),
						info.get("state"));
				// count is stored as an Integer by increaseCounter, while the other values are
				// strings.
				int count = D.i(info.get("count"));
				if (count <= 1) {
					data.put(ResManager.loadKDString("开始时间", "ActivitySync_5", "isc-iscb-platform-core"),
							info.get(KEY_START_TIME));
					data.put(ResManager.loadKDString("结束时间", "ActivitySync_6", "isc-iscb-platform-core"),
							info.get(KEY_END_TIME));
					data.put(ResManager.loadKDString("执行耗时", "ActivitySync_7", "isc-iscb-platform-core"),
							TraceType.getTime(D.i(info.get(KEY_ELAPSED))));
				} else {
					data.put(ResManager.loadKDString("执行次数", "ActivitySync_8", "isc-iscb-platform-core"), count);
					data.put(ResManager.loadKDString("累计执行耗时", "ActivitySync_9", "isc-iscb-platform-core"),
							TraceType.getTime(D.i(info.get(KEY_TOTAL_ELAPSED))));
					data.put(ResManager.loadKDString("最后一次开始时间", "ActivitySync_10", "isc-iscb-platform-core"),
							info.get(KEY_START_TIME));
					data.put(ResManager.loadKDString("最后一次结束时间", "ActivitySync_11", "isc-iscb-platform-core"),
							info.get(KEY_END_TIME));
					data.put(ResManager.loadKDString("最后一次执行耗时", "ActivitySync_12", "isc-iscb-platform-core"),
							TraceType.getTime(D.i(info.get(KEY_ELAPSED))));
				}
			}
		}
		return data;
	}

	/**
	 * Adds one to the node's run count; D.i converts the missing first value before the increment.
	 */
	private void increaseCounter(Execution e) {
		String name = getStatePropertyName(e, "acts");
		@SuppressWarnings("unchecked")
		Map<String, Object> acts = (Map<String, Object>) e.getRuntime().getProperty(name);
		String id = e.getDefine().getId();
		@SuppressWarnings("unchecked")
		Map<String, Object> info = (Map<String, Object>) acts.get(id);
		info.put("count", D.i(info.get("count")) + 1);
	}

	private void setPath(Execution e) {
		// A null transition id records nothing.
		String id = e.getTransitionId();
		if (id == null) {
			return;
		}

		String name = getStatePropertyName(e, "trans");
		@SuppressWarnings("unchecked")
		Map<String, String> trans = (Map<String, String>) e.getRuntime().getProperty(name);
		if (trans == null) {
			trans = new LinkedHashMap<String, String>();
			e.getRuntime().setProperty(name, trans);
		}
		// The map works as a set of taken transition ids; the value is always the marker "true".
		trans.put(id, "true");
	}

	public static String getStatePropertyName(Execution e, String name) {
		// Compared by identity: the node's flow is the runtime's own flow only when the node was
		// not inlined from a sub-flow.
		if (e.getDefine().getFlow() == e.getRuntime().getFlow()) {
			return name;
		} else {
			return calcSubflowNodeStatePropertyName(e, name);
		}
	}

	/**
	 * Walks outward from the nearest parent, appending the id of each sub-flow node passed.
	 * Example: a node inside sub-flow node S2, which sits inside S1, gives "acts.S2.S1".
	 */
	private static String calcSubflowNodeStatePropertyName(Execution e, String name) {
		StringBuilder sb = new StringBuilder(name);
		for (Execution parent = e.getParent(); parent != null; parent = parent.getParent()) {
			if (SubFlowInlined.isSubFlowNode(parent)) {
				sb.append('.').append(parent.getDefine().getId());
			}
		}
		return sb.toString();
	}
}
