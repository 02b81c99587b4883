/*
 * Hook that receives each lifecycle change of a node execution, from begin through ready and
 * started, an optional suspend and resume, to complete, fail, terminate or leapOver, and may also
 * supply the new execution's id.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.VariableScope;

/**
 * 节点活动状态同步器：引擎在活动实例的每个状态变化时回调。
 */
public interface NodeExecutionSync {

	/** 为新活动实例分配ID，返回 null 时由引擎分配 */
	String newId(VariableScope define, FlowRuntime runtime);

	/** 令牌到达，活动实例创建 */
	void begin(Execution e);

	/** 汇聚节点上又一个令牌到达 */
	void reenter(Execution e);

	/** 就绪，即将执行业务 */
	void ready(Execution e);

	/** 业务已启动 */
	void started(Execution e);

	/** 进入等待（等待回调信号） */
	void suspend(Execution e);

	/** 等待结束，继续运行 */
	void resume(Execution e);

	void complete(Execution e);

	void fail(Execution e);

	void terminate(Execution e);

	/** 被跳过（跳转离开） */
	void leapOver(Execution e);
}
