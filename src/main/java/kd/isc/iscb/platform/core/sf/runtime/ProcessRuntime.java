/*
 * Creates, reloads and persists service-flow process instances kept as "isc_sf_proc_inst" records,
 * and writes their "isc_sf_proc_log" entries. Creation builds a FlowRuntime from the flow
 * definition, data and inputs, serializes it as JSON into "context_tag", and saves a record in
 * state Created. loadRuntime reverses this by rebuilding the runtime from that JSON and attaching
 * the record and its state as transient properties. saveState works out a ProcessState from the
 * runtime or an error and writes state, timing, digest and the re-serialized context back.
 * setRunning and updateProgress are conditional SQL updates on state and modified time, and each
 * reports whether exactly one row matched.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.trace.FlowDebuggerResource;
import kd.isc.iscb.util.flow.trace.FlowDebuggerTrace;
import kd.isc.iscb.util.flow.trace.LineCollector;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.Evaluator;
import kd.isc.iscb.util.trace.TraceTask;

public class ProcessRuntime implements Const {
	
	/**
	 * Rebuilds the runtime from the stored JSON. The "$process" transient property wraps the
	 * loaded record, and getProcessObj and the "$process" script variable read it later. The
	 * debugger is set up last because it reads the "#DEBUG" property restored from the JSON.
	 */
	public static FlowRuntime loadRuntime(long id) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
		String text = obj.getString("context_tag");
		@SuppressWarnings("unchecked")
		Map<String, Object> json = (Map<String, Object>) Json.toObject(text);
		Flow flow = ServiceFlowParser.getFlow(obj.getLong("flow_id"));
		FlowRuntime runtime = flow.fromJson(json);
		runtime.setTransientProperty("$process", new DynamicObjectContext(obj));
		runtime.setTransientProperty("PROCESS_STATE", obj.get("state"));
		prepareFlowDebugger(runtime);
		return runtime;
	}

	public static DynamicObject getProcessObj(FlowRuntime runtime) {
		// Only runtimes that went through loadRuntime carry "$process". For others ctx is null and
		// the next line throws NullPointerException.
		DynamicObjectContext ctx = (DynamicObjectContext) runtime.getTransientProperty("$process");
		return ctx.getDynamicObject();
	}
	
	public static DynamicObjectContext getProcessObjContext(FlowRuntime runtime) {		
		return (DynamicObjectContext) runtime.getTransientProperty("$process");
	}
	
	public static boolean setRunning(long id, ProcessState currentState) {
		// A row is claimed if it is in currentState, Interrupted or Failed, or if it is Running
		// but its modified time is older than the deadline. For example, a Running row last
		// touched 70 s ago passes, but one touched 30 s ago does not.
		String sql = "UPDATE t_isc_sf_proc_inst SET fstate=?,fmodified_time=?  where fid=? and (fstate=? or fstate = 'Interrupted' or fstate='" + ProcessState.Failed 
				+ "' or (fstate='" + ProcessState.Running + "' and fmodified_time<?))";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// updateProgress refreshes fmodified_time while a run is alive, so only a Running row
			// left untouched for over 65 s can be taken over here.
			Timestamp deadline = new Timestamp(System.currentTimeMillis() - 65000);// 超时有效期65秒
			int affected = DbUtil.executeUpdate(cn, sql,
					Arrays.asList(ProcessState.Running.name(), now, id, currentState.name(), deadline),
					Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR, Types.TIMESTAMP));
			// False when the row was missing or held by a live run, so the caller can tell whether
			// it won the claim.
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	public static String getNumber(FlowRuntime runtime) {
		return D.s(runtime.getProperty("number"));
	}

	public static DynamicObject create(long flowId, Object[] inputs) {
		return create(flowId, inputs, Collections.<String, Object>emptyMap());
	}
	
	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data) {
		// The shorter overloads pass immutable empty maps. prepareParentProcProperties replaces an
		// empty map before writing to it.
		return create(flowId, inputs, data, Collections.<String, Object>emptyMap());
	}
	/**
	 * 创建服务流程实例
	 * @param flowId
	 * @param inputs
	 * @param data
	 * @param properties
	 * @return
	 */
	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties) {
		// A parent id of 0 means "no parent", so no parent keys are added to the runtime
		// properties.
		return create(flowId, inputs, data, properties,0l, null, null);
	}
	/**
	 * 指定流程id创建服务流程实例记录
	 * @param flowId
	 * @param inputs
	 * @param data
	 * @param properties
	 * @param procInstId
	 * @return
	 */
	public static DynamicObject createProcById(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties, long procInstId) {
		return createProcById(flowId, inputs, data, properties,0l, null, null, procInstId);
	}
	
	/**
	 * 创建服务流程实例
	 * @param flowId
	 * @param inputs
	 * @param data
	 * @param properties
	 * @param parent_proc_id
	 * @param parent_execution_id
	 * @param parent_execution_name
	 * @return
	 */
	public static DynamicObject create(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties, long parent_proc_id, String parent_execution_id, String parent_execution_name) {
		long procInstId = IDService.get().genLongId();
		return createProcById(flowId, inputs, data, properties,parent_proc_id, parent_execution_id, parent_execution_name, procInstId);
	}

	/**
	 * 指定流程id创建服务流程实例记录
	 * @param flowId
	 * @param inputs
	 * @param data
	 * @param properties
	 * @param parent_proc_id
	 * @param parent_execution_id
	 * @param parent_execution_name
	 * @param procInstId
	 * @return
	 */
	private static DynamicObject createProcById(long flowId, Object[] inputs, Map<String, Object> data, Map<String, Object> properties,
			long parent_proc_id, String parent_execution_id, String parent_execution_name, long procInstId) {
		// The record number is derived from the instance id. The public newInstance uses
		// Hash.mur32 instead, so numbers made there have a different form.
		String number = Hash.longToDigital32(procInstId);
		final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
		setBasics(obj, flowId, number, procInstId);
		// This must run before setRuntimeContext so that the parent ids end up inside the
		// serialized runtime properties.
		properties = prepareParentProcProperties(properties, parent_proc_id, parent_execution_id);
		setRuntimeContext(flowId, inputs, data, procInstId, number, obj, properties);
		setUserAndTime(obj);
		setProcParent(obj, parent_proc_id, parent_execution_id, parent_execution_name);

		// The save runs inside a NEW_SFP trace. The service-flow counter is only incremented after
		// Util.save returns, so a failed save is not counted.
		TraceStack.run(TraceType.NEW_SFP, obj, new TraceTask() {
			@Override
			public void run() {
				Util.save(obj);
			}
		});
		IscRuntimeInfo.get().incServiceFlowTotalCount();
		return obj;
	}
	/**
	 * 准备父流程条件参数
	 * @param properties
	 * @param parent_proc_id
	 * @param parent_execution_id
	 * @return
	 */
	private static Map<String, Object> prepareParentProcProperties(Map<String, Object> properties, long parent_proc_id,
			String parent_execution_id) {
		// When there is a parent, a null or empty map is swapped for a new HashMap, because put on
		// Collections.emptyMap would throw UnsupportedOperationException. A non-empty caller map
		// is modified in place.
		if (parent_proc_id != 0) {
			if (properties == null || properties.isEmpty()) {
				properties = new HashMap<String, Object>(8);
			}
			properties.put("parent_proc_id", parent_proc_id);
			properties.put("parent_execution_id", parent_execution_id);
		}
		return properties;
	}
	/**
	 * 设置父流程实例信息
	 * @param obj
	 * @param parent_proc_id
	 * @param parent_execution_id
	 * @param parent_execution_name
	 */
	private static void setProcParent(DynamicObject obj, long parent_proc_id, String parent_execution_id, String parent_execution_name) {
		obj.set("parent_proc_id", parent_proc_id);
		obj.set("parent_execution_id", parent_execution_id);
		// The execution name is trimmed to 50 characters.
		obj.set("parent_execution_name", StringUtil.trim(parent_execution_name, 50));
	}

	/**
	 * 设置流程运行时上下文
	 * @param flowId
	 * @param inputs
	 * @param data
	 * @param procInstId
	 * @param number
	 * @param obj
	 * @param properties
	 */
	private static void setRuntimeContext(long flowId, Object[] inputs, Map<String, Object> data, long procInstId, String number, DynamicObject obj, Map<String, Object> properties) {
		// The runtime is built here only to produce its JSON. The record stores the text, and the
		// runtime object itself is discarded.
		final FlowRuntime runtime = newInstance(flowId, procInstId, number, inputs, data);
		setProperties(runtime, properties);
		Map<String, Object> json = runtime.toJson();
		obj.set("context_tag", Json.toString(json, true));
	}
	
	private static void setProperties(FlowRuntime runtime, Map<String, Object> properties) {
		// A null properties map leaves the runtime unchanged.
		if (properties != null){
			for (Map.Entry<String, Object> e :properties.entrySet()){
				runtime.setProperty(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Builds a runtime with a fresh id, but no instance record is created or saved.
	 */
	public static FlowRuntime newInstance(long flowId, Object[] inputs, Map<String, Object> data) {
		long procInstId = IDService.get().genLongId();
		String number = Hash.mur32(procInstId);
		return newInstance(flowId, procInstId, number, inputs, data);
	}

	
	private static FlowRuntime newInstance(long flowId, long procInstId, String number, Object[] inputs, Map<String, Object> data) {
		Flow flow = ServiceFlowParser.getFlow(flowId);
		FlowRuntime runtime = flow.newInstance(String.valueOf(procInstId));
		runtime.setProperty("number", number);
		prepareFlowVariables(inputs, data, runtime);
		return runtime;
	}

	private static void prepareFlowDebugger(final FlowRuntime runtime) {
		// With no "#DEBUG" property the runtime runs without a flow trace or breakpoints.
		String mode = D.s(runtime.getProperty("#DEBUG"));
		if (mode == null) {
			return;
		}
		final FlowDebuggerResource res = new FlowDebuggerResource(runtime.getFlow(), LineCollector.valueOf(mode));
		runtime.setFlowTrace(new FlowDebuggerTrace(res));
		res.attachBreakpoint(runtime);
		// The "#flush" evaluator lets a script persist the runtime while it is being debugged,
		// always recording the state as Running.
		runtime.setTransientProperty("#flush", new Evaluator() {
			@Override
			public Object eval(ScriptContext ctx) {
				ProcessRuntime.saveState(D.l(runtime.getId()), runtime, ProcessState.Running);
				return "The process runtime is saved.";
			}
		});
	}

	private static void setBasics(DynamicObject obj, long flowId, String number, long procInstId) {
		obj.set("id", procInstId);
		obj.set("flow", flowId);
		// New instances always start in Created, which setRunning can later move to Running when
		// called with Created as the expected state.
		obj.set("state", ProcessState.Created.name());
		obj.set("number", number);
	}

	private static void prepareFlowVariables(Object[] inputs, Map<String, Object> data, final FlowRuntime runtime) {
		// Data entries become flow variables before prepare receives the inputs. data must be
		// non-null, since entrySet is called on it directly.
		for (Map.Entry<String, Object> e : data.entrySet()) {
			runtime.set(e.getKey(), e.getValue());
		}
		runtime.prepare(inputs);
	}

	private static void setUserAndTime(final DynamicObject obj) {
		// Creator and modifier are both the current user, and both timestamps share one value.
		long user = D.l(RequestContext.get().getUserId());
		obj.set("creator", user);
		obj.set("modifier", user);
		Timestamp time = new Timestamp(System.currentTimeMillis());
		obj.set("created_time", time);
		obj.set("modified_time", time);
	}
	
	public static void saveState(long id, FlowRuntime runtime) {
		// Passing no error makes getState derive the state purely from the runtime flags.
		ProcessState state = getState(runtime, null);
		saveState(id, runtime, state);
	}
	
	public static void saveState(long id, FlowRuntime runtime, Throwable e) {
		// The error is logged first. With a non-null error, getState yields Terminated for a
		// TaskCancelException and Failed otherwise.
		saveErrorLog(id, e, null);
		ProcessState state = getState(runtime, e);
		saveState(id, runtime, state, e);
	}

	/**
	 * 保存流程实例状态
	 * @param id
	 * @param runtime
	 * @param state
	 * @return 返回流程上下文的序列化长度，单位是字符
	 */
	public static int saveState(long id, FlowRuntime runtime, ProcessState state) {
		return saveState(id, runtime, state, null);
	}
	
	public static int saveState(long id, FlowRuntime runtime, ProcessState state, Throwable err) {
		// If the first save throws, it is retried once with that exception as the error, so its
		// message lands in error_message. A second failure propagates.
		try {
			return innerSaveState(id, runtime, state, err);
		} catch (Throwable e) {
			return innerSaveState(id, runtime, state, e);
		}
	}

	private static int innerSaveState(long id, FlowRuntime runtime, ProcessState state, Throwable e) {
		// Returns -1 and writes nothing when the engine reports that this runtime has no instance
		// record.
		if (runtime != null && ServiceFlowEngine.withoutProcInst(runtime)){
			return -1;
		}
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst");
		obj.set("state", state.name());
		long currentTime = System.currentTimeMillis();
		obj.set("modified_time", new Timestamp(currentTime));
		obj.set("modifier", D.l(RequestContext.get().getUserId()));
		obj.set("server_instance", TaskManager.getInstanceId());
		// exec_time is reset to 0 for every state except Failed and Complete.
		obj.set("exec_time", 0);
		if (ProcessState.Failed == state || ProcessState.Complete == state) {
			long createdTime = D.l(obj.getDate("created_time"));
			if (createdTime > 0) {
				// Elapsed milliseconds since creation, never below 1. For example, created 1500 ms
				// ago gives 1500, and created in the same millisecond gives 1.
				obj.set("exec_time", Math.max(D.i(currentTime - createdTime), 1));
			}
		}
		if (e != null) {
			String cascadeMessage = StringUtil.getCascadeMessage(e);
			obj.set("error_message", StringUtil.trim(cascadeMessage, 200));
		}
		// Complete clears the error message even when an error was passed in.
		if (ProcessState.Complete == state) {
			obj.set("error_message", null);
		}
		int length;
		// The returned length counts the characters of the JSON. It is 0 when there is no runtime,
		// and in that case context_tag is left as it was.
		if (runtime != null) {
			obj.set("context", StringUtil.trim(generateDigest(runtime), 100)); // 摘要
			String s = Json.toString(runtime.toJson(), true);
			obj.set("context_tag", s);
			length = s.length();
			obj.set("context_length", length);
		} else {
			obj.set("context", "...");	//default digest
			length = 0;
		}
		SaveServiceHelper.save(new DynamicObject[] { obj });
		return length;
	}
	
	/**
	 * A flow with no digest format gets "...". A format that throws gets ".." after a warning log,
	 * so the two cases can be told apart.
	 */
	public static String generateDigest(FlowRuntime runtime){
		Format format = ServiceFlowParser.getProcessDigest(runtime.getFlow());
		if (format == null){
			return "...";	//default digest
		}
		return formatDigest(runtime, format);
	}

	private static String formatDigest(FlowRuntime runtime, Format format) {
		try {
			return format.translate(runtime);
		} catch (Exception e) {
			saveWarnLog(Long.parseLong(runtime.getId()), e, ResManager.loadKDString("流程摘要", "ProcessRuntime_0", "isc-iscb-platform-core")); //流程摘要
			return "..";
		}
	}
	
	public static ProcessState getState(FlowRuntime runtime) {
		return getState(runtime, null);
	}
	
	private static ProcessState getState(FlowRuntime runtime, Throwable e) {
		// Decision order: a TaskCancelException gives Terminated. Any other error, a null runtime,
		// or a suspended runtime gives Failed. Otherwise a terminated runtime gives Terminated, an
		// unclosed one gives Waiting, a closed one with the cancel flag gives Terminated, and the
		// rest give Complete.
		if (e instanceof TaskCancelException){
			return ProcessState.Terminated;
		}
		if (e == null && runtime != null && !runtime.isSuspended()) {
			if (runtime.isTerminated()) {
				return ProcessState.Terminated;
			}
			if (!runtime.isClosed()) {
				return ProcessState.Waiting;
			}
			if (isCancelling(runtime)) {
				return ProcessState.Terminated;
			}
			return ProcessState.Complete;
		}
		return ProcessState.Failed;
	}

	private static boolean isCancelling(FlowRuntime runtime) {
		return D.x(runtime.getTransientProperty("is_cancelling"));
	}

	public static void setCancelling(FlowRuntime runtime) {
		// The flag is transient and is only consulted by getState once the runtime is closed,
		// turning Complete into Terminated.
		runtime.setTransientProperty("is_cancelling", Boolean.TRUE);
	}

	public static int getCurrentLogTotalCount(FlowRuntime runtime) {
		return D.i(runtime.getTransientProperty("CURRENT_TOTAL_COUNT"));
	}
	
	/**
	 * The count lives only in a transient property and is read, incremented and written back
	 * without any locking.
	 */
	public static int increaseLogCountAndGet(FlowRuntime runtime) {
		int logCount = D.i(runtime.getTransientProperty("CURRENT_TOTAL_COUNT"));
		logCount += 1;
		runtime.setTransientProperty("CURRENT_TOTAL_COUNT", logCount);
		return logCount;
	}



	public static void saveControlLog(long procInstId, String text) {
		saveLog(procInstId, "CONTROL", text);
	}

	public static void saveErrorLog(long procInstId, Throwable e, String node) {
		// A cancellation is logged as CONTROL rather than ERROR, matching getState treating it as
		// Terminated.
		if (e instanceof TaskCancelException){
			saveLog(procInstId, "CONTROL", toString(node, e));
		} else {
			saveLog(procInstId, "ERROR", toString(node, e));
		}
	}

	private static void saveLog(long procInstId, String type, String text) {
		final DynamicObject obj = buildNewProcLog(procInstId, type, text);
		SaveServiceHelper.save(new DynamicObject[] { obj });
	}

	private static DynamicObject buildNewProcLog(long procInstId, String type, String text) {
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
		obj.set("host", StringUtil.trim(NetUtil.getServerId(), 50));
		obj.set("proc_inst", procInstId);
		obj.set("type", type);
		// The content column holds at most 50 characters. Longer text is also kept whole in
		// content_tag, so an 80-character message is stored both trimmed and in full.
		obj.set("content", StringUtil.trim(text, 50));
		if (text != null && text.length() > 50) {
			obj.set("content_tag", text);
		}
		obj.set("created_time", new Timestamp(System.currentTimeMillis()));
		return obj;
	}

	public static void batchSaveErrorLog(List<Long> procInstIds, String text) {
		// One ERROR record per id, all saved in a single call.
		List<DynamicObject> list = new ArrayList<DynamicObject>(procInstIds.size());
		for (Long procInstId : procInstIds) {
			DynamicObject obj = buildNewProcLog(procInstId, "ERROR", text);
			list.add(obj);
		}
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	public static void saveWarnLog(long procInstId, Throwable e, String node) {
		saveLog(procInstId, "WARN", toString(node, e));
	}

	public static void saveInfoLog(long procInstId, String text) {
		saveLog(procInstId, "INFO", text);
	}
	
	private static String toString(String node, Throwable e){
		String text = StringUtil.toString(e);
		if (node != null){
			// The node name is joined to the message with a full-width colon (U+FF1A).
			text = node + "\uFF1A" + text;
		}
		if( e instanceof IscBizException ){
			// For IscBizException the exception's data is appended after a blank line.
			text += "\r\n\r\n" + ((IscBizException) e).getData();
		}
		return text;
	}
	
	public static boolean updateProgress(FlowRuntime runtime) {
		long procInstId = D.l(runtime.getId());
		// Only touches a row that is still Running, so it returns false once the instance has
		// moved to another state. Each successful call keeps the row from looking stale to
		// setRunning.
		String sql = "UPDATE t_isc_sf_proc_inst SET fmodified_time=? where fid=? and fstate=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql,
					Arrays.asList(now, procInstId, ProcessState.Running.name()),
					Arrays.asList(Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
