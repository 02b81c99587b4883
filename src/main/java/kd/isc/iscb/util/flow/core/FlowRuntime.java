/*
 * Drives a flow instance as a loop over the Execution tree. run repeatedly picks the first READY
 * or DONE execution depth-first, or else a merge that can fire. start runs the business of READY
 * executions, and complete moves DONE ones along their outgoing transitions. The loop continues
 * until only waiting or arrived executions remain or the root completes. A failure marks the
 * execution FAILED and remembers the phase to retry; resume resets those before running again.
 * Node synchronizers and listeners are called at each step and may terminate the instance, so
 * steps recheck isClosed.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution.Status;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.trace.FlowTrace;
import kd.isc.iscb.util.script.context.Context;

/**
 * 流程实例：按令牌推进活动实例，遇到等待回调的节点时停下（resume 返回），收到信号（signal）后继续；
 * 节点失败时活动实例挂起并抛出异常，恢复（resume）时从失败处重试。实例状态可 toJson 持久化、Flow.fromJson 恢复。
 * 作为脚本运行上下文时提供流程变量。
 */
public class FlowRuntime implements Context {

	/** 脚本中访问流程实例的变量名 */
	public static final String RUNTIME = "#RUNTIME";

	public enum State {
		/** 已创建，尚未开始执行 */
		Created,
		/** 执行中或等待中 */
		Running,
		/** 有活动失败挂起 */
		Suspended,
		/** 已结束（完成或撤销） */
		Closed
	}

	private final Flow flow;
	private final String id;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	private final Map<String, Object> transientProperties = new HashMap<String, Object>();
	private Execution root;
	private State state = State.Created;
	private boolean terminated;
	/**
	 * Counter for generated execution ids. It is saved in toJson, so a restored instance keeps
	 * numbering without repeating ids.
	 */
	private int seq;
	private Logger.Level loggerLevel = Logger.Level.WARN;
	private Execution lastExecution;
	private FlowTrace flowTrace;

	FlowRuntime(Flow flow, String id) {
		this.flow = flow;
		this.id = id;
		this.root = new Execution(this, null, flow.getRoot(), id, false);
		root.initLocals();
		root.status = Status.READY;
	}

	/**
	 * Restoring constructor: root stays null until fromJson assigns the deserialized tree; the
	 * boolean only selects this signature.
	 */
	private FlowRuntime(Flow flow, String id, boolean restoring) {
		this.flow = flow;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Flow getFlow() {
		return flow;
	}

	public State getState() {
		// Suspended is never stored. It is derived from any FAILED execution in the tree, while
		// the stored state stays Running.
		return isSuspended() ? State.Suspended : state;
	}

	public boolean isClosed() {
		return state == State.Closed;
	}

	public boolean isTerminated() {
		return terminated;
	}

	/** 是否有活动失败挂起 */
	public boolean isSuspended() {
		return !isClosed() && hasFailed(root);
	}

	private static boolean hasFailed(Execution e) {
		if (e.status == Status.FAILED) {
			return true;
		}
		for (Execution child : e.children) {
			if (hasFailed(child)) {
				return true;
			}
		}
		return false;
	}

	public Logger.Level getLoggerLevel() {
		return loggerLevel;
	}

	public void setLoggerLevel(Logger.Level loggerLevel) {
		this.loggerLevel = loggerLevel;
	}

	public void setFlowTrace(FlowTrace flowTrace) {
		this.flowTrace = flowTrace;
	}

	public FlowTrace getFlowTrace() {
		return flowTrace;
	}

	/** 持久化的属性（随 toJson 保存） */
	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	/** 不持久化的属性，脚本中也可按名称访问 */
	public Object getTransientProperty(String name) {
		return transientProperties.get(name);
	}

	public void setTransientProperty(String name, Object value) {
		transientProperties.put(name, value);
	}

	/** 读取流程变量 */
	@Override
	public Object get(String name) {
		return root.get(name);
	}

	/** 给流程变量赋值，变量不存在时返回 false */
	@Override
	public boolean set(String name, Object value) {
		return root.set(name, value);
	}

	@Override
	public boolean contains(String name) {
		return root.contains(name);
	}

	/** 按顺序给输入变量赋值 */
	public void prepare(Object[] inputs) {
		if (inputs == null) {
			return;
		}
		List<VariableImpl> vars = flow.inputs;
		// Values are assigned by position. Extra inputs are ignored and missing ones keep their
		// initial values; for example, three values for two inputs drops the third. An undeclared
		// name makes set return false without an error.
		int n = Math.min(inputs.length, vars.size());
		for (int i = 0; i < n; i++) {
			root.set(vars.get(i).getName(), inputs[i]);
		}
	}

	/** 输出变量的值（按定义顺序） */
	public List<Object> getOutput() {
		List<Object> list = new ArrayList<Object>(flow.outputs.size());
		for (VariableImpl v : flow.outputs) {
			list.add(root.get(v.getName()));
		}
		return list;
	}

	/** 最近一个被执行的活动实例，没有时为流程根 */
	public Execution getLastExecution() {
		return lastExecution == null ? root : lastExecution;
	}

	Execution getRoot() {
		return root;
	}

	/**
	 * 按活动实例ID查找未结束的活动实例，找不到时按节点ID查找
	 */
	public Execution getExecution(String executionId) {
		// An execution id is tried first. A node id then finds the first live execution of that
		// node in depth-first order.
		Execution e = root.find(executionId);
		if (e == null) {
			e = root.findByNode(executionId);
		}
		if (e == null) {
			throw new IllegalArgumentException(
					String.format("流程实例（%s）中不存在活动（%s）或活动已结束。", id, executionId));
		}
		return e;
	}

	public RuntimeService getService() {
		return new RuntimeService(this);
	}

	/**
	 * 开始或继续执行：重试失败的活动，然后推进所有可执行的活动，直到流程结束或只剩等待中的活动。
	 * 活动失败（且没有补偿连线）时抛出该异常，流程处于挂起状态。
	 */
	public void resume() {
		if (isClosed()) {
			return;
		}
		// State becomes Running before retrying, so a suspended instance leaves Suspended once its
		// FAILED executions are reset.
		state = State.Running;
		// Resetting failures first lets run pick them up as READY, DONE or WAITING again.
		retryFailed(root);
		run();
	}

	/**
	 * 向等待中的活动发送信号：由节点的回调注入参数，回调返回 true 时活动继续，然后推进流程。
	 *
	 * @return 活动不存在或不在等待中时返回 false
	 */
	public boolean signal(String executionId, Object params) {
		if (isClosed()) {
			return false;
		}
		Execution e = root.find(executionId);
		// Only a live WAITING execution whose node has a callback accepts a signal; every other
		// case returns false without changing state.
		if (e == null || e.status != Status.WAITING || e.getNode().getCallback() == null) {
			return false;
		}
		state = State.Running;
		lastExecution = e;
		boolean done;
		try {
			done = e.getNode().getCallback().inject(e, params);
		} catch (TaskCancelException t) {
			// Cancellation passes through without marking the execution failed.
			throw t;
		} catch (RuntimeException t) {
			// The failure is recorded with phase WAITING, so a later resume puts the execution
			// back to waiting instead of rerunning its application.
			fail(e, Status.WAITING, t);
			throw t;
		} catch (Error t) {
			fail(e, Status.WAITING, t);
			throw t;
		}
		// When the callback returns false the execution stays WAITING, and run only advances other
		// executions.
		if (done) {
			sync(e).resume(e);
			e.status = Status.DONE;
		}
		run();
		return true;
	}

	/**
	 * 撤销流程实例：所有未结束的活动被撤销（由内向外），最后触发流程根的撤销事件。
	 */
	public void terminate() {
		if (isClosed()) {
			return;
		}
		// The instance is marked closed before listeners run, so any resume or signal they trigger
		// returns at once.
		terminated = true;
		state = State.Closed;
		terminate(root);
		// All children are dropped after their events, and the root ends as COMPLETED with
		// terminated set.
		root.children.clear();
		root.status = Status.COMPLETED;
	}

	private void terminate(Execution e) {
		// The loop iterates over a copy because synchronizers or listeners may change the child
		// list. Children are terminated before their parent.
		for (Execution child : new ArrayList<Execution>(e.children)) {
			terminate(child);
		}
		// Instances have no synchronizer and fire no events, but their children are still
		// terminated above.
		if (!e.isInstance()) {
			sync(e).terminate(e);
			fire(e, Event.ON_TERMINATED);
		}
	}

	private void retryFailed(Execution e) {
		if (e.status == Status.FAILED) {
			// For example, an execution that failed while starting returns to READY, so start runs
			// again and rebuilds its block or sub-flow from scratch.
			e.status = e.failedStatus;
			e.failedStatus = null;
		}
		for (Execution child : e.children) {
			retryFailed(child);
		}
	}

	private void run() {
		// A closed instance stops the loop, even when a listener closed it in the middle of a
		// step.
		while (!isClosed()) {
			Execution e = findRunnable(root);
			if (e == null) {
				// Merges are considered only when no execution anywhere is READY or DONE, so every
				// other token advances first.
				e = findFireableMerge(root);
				if (e == null) {
					return;
				}
				e.status = Status.READY;
			}
			step(e);
		}
	}

	private void step(Execution e) {
		lastExecution = e;
		// The phase is captured before the call, because start and complete change the status.
		Status phase = e.status;
		try {
			if (phase == Status.READY) {
				start(e);
			} else {
				complete(e);
			}
		} catch (TaskCancelException t) {
			// Cancellation is rethrown before the generic RuntimeException handler, so it is never
			// compensated or marked as a failure.
			throw t;
		} catch (RuntimeException t) {
			// If the instance was closed during the step, the exception propagates without marking
			// the execution failed.
			if (isClosed()) {
				throw t;
			}
			// A compensation transition absorbs the exception, and the loop continues along that
			// path.
			if (!compensate(e, t)) {
				fail(e, phase, t);
				throw t;
			}
		} catch (Error t) {
			// Errors are never compensated. They are recorded as failures, unless the instance is
			// closed, and always rethrown.
			if (!isClosed()) {
				fail(e, phase, t);
			}
			throw t;
		}
	}

	private static Execution findRunnable(Execution e) {
		// The check is depth-first with the parent before its children; a block in CHILDREN is
		// skipped and its children are searched.
		if (e.status == Status.READY || e.status == Status.DONE) {
			return e;
		}
		for (Execution child : e.children) {
			Execution x = findRunnable(child);
			if (x != null) {
				return x;
			}
		}
		return null;
	}

	/**
	 * 汇聚节点在同一块内不再有其他活动能到达它时触发（相互可达时先到先触发）
	 */
	private static Execution findFireableMerge(Execution e) {
		if (e.status == Status.ARRIVED && isMergeable(e)) {
			return e;
		}
		for (Execution child : e.children) {
			Execution x = findFireableMerge(child);
			if (x != null) {
				return x;
			}
		}
		return null;
	}

	private static boolean isMergeable(Execution e) {
		Node n = e.getNode();
		List<Execution> siblings = e.getParent().children;
		int index = siblings.indexOf(e);
		for (int i = 0; i < siblings.size(); i++) {
			Execution x = siblings.get(i);
			// Siblings that cannot reach this merge node never block it.
			if (x == e || !x.getNode().canReach(n)) {
				continue;
			}
			// Any sibling that can still reach the node blocks the merge, unless it is another
			// ARRIVED merge that this node can also reach and that sits later in the list. For
			// example, if merges M1 and M2 reach each other, the earlier M1 fires first. If a
			// READY task can reach M1, M1 waits.
			if (x.status != Status.ARRIVED || !n.canReach(x.getNode()) || i < index) {
				return false;
			}
		}
		return true;
	}

	private void start(Execution e) {
		Node n = e.getNode();
		// Clearing children makes a retried block or sub-flow call start again from its start
		// nodes.
		e.children.clear(); // 重试时重新开始块或子流程
		sync(e).ready(e);
		fire(e, Event.ON_READY);
		if (isClosed()) {
			return;
		}
		// A plain waiting node is set to WAITING before its application runs, so a signal arriving
		// during invoke already finds it waiting.
		if (n.getCallback() != null && n.children.isEmpty() && !(e.isNodeExecution() && n.isSubFlowCall())) {
			e.status = Status.WAITING; // 等待类节点：业务启动时即在等待，业务中保存的状态能被随后到达的信号唤醒
		}
		// An exception here goes to step and leaves the status as set above; fail records the
		// phase as READY.
		if (n.getApplication() != null) {
			n.getApplication().invoke(e);
		}
		if (isClosed()) {
			return;
		}
		sync(e).started(e);
		fire(e, Event.ON_APP_STARTED);
		if (isClosed()) {
			return;
		}
		// A sub-flow call, a block, a waiting node and a plain node are handled in that order of
		// precedence; a plain node is DONE at once.
		if (e.isNodeExecution() && n.isSubFlowCall()) {
			startSubFlow(e);
		} else if (!n.children.isEmpty()) {
			e.status = Status.CHILDREN;
			if (n.isMultiInstance()) {
				startInstances(e);
			} else {
				startChildren(e);
			}
			// This handles blocks that end immediately, such as a multi-instance over an empty
			// collection or instances with no start nodes.
			checkParent(e);
		} else if (n.getCallback() != null) {
			sync(e).suspend(e);
			e.status = Status.WAITING;
		} else {
			e.status = Status.DONE;
		}
	}

	private void startChildren(Execution parent) {
		for (Node child : parent.getNode().getStartNodes()) {
			arrive(parent, child, null);
		}
	}

	private void startSubFlow(Execution e) {
		Node n = e.getNode();
		Flow sub = n.subFlowLoader.getFlow(e);
		// The called flow's root becomes a child of the call execution; isFlowRoot is true for it,
		// so variable lookup stops there.
		Execution r = new Execution(this, e, sub.getRoot(), newId(sub.getRoot()), false);
		r.initLocals();
		// Inputs are mapped by position up to the shorter list, so extra call arguments or
		// sub-flow inputs are ignored.
		for (int i = 0; i < n.callInputs.length && i < sub.inputs.size(); i++) {
			r.set(sub.inputs.get(i).getName(), e.get(n.callInputs[i]));
		}
		r.status = Status.READY;
		e.children.add(r);
		e.status = Status.CHILDREN;
	}

	private void startInstances(Execution e) {
		Node n = e.getNode();
		String elementVar = e.getElementVar();
		int index = 0;
		for (Object item : toCollection(e.get(n.splitVar))) {
			// Instance ids are the block id plus an index, for example 7#0 and 7#1.
			Execution inst = new Execution(this, e, n, e.getId() + "#" + (index++), true);
			inst.locals.put(elementVar, inst.narrow(elementVar, item));
			if (n.params != null) {
				for (String p : n.params) {
					// Each parameter is copied from the block's scope once, when instances start;
					// the element variable is excluded so it is not overwritten.
					if (!p.equals(elementVar)) {
						inst.locals.put(p, e.get(p));
					}
				}
			}
			e.children.add(inst);
			startChildren(inst);
			// An instance whose block has no start nodes is COMPLETED at once.
			inst.status = inst.children.isEmpty() ? Status.COMPLETED : Status.CHILDREN;
		}
	}

	private static Collection<?> toCollection(Object value) {
		// Null yields no instances. Arrays and other iterables are copied into lists, and any
		// other value, such as a single string, yields exactly one instance.
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			List<Object> list = new ArrayList<Object>();
			Collections.addAll(list, (Object[]) value);
			return list;
		}
		if (value instanceof Iterable) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (Iterable<?>) value) {
				list.add(item);
			}
			return list;
		}
		return Collections.singletonList(value);
	}

	/**
	 * 令牌沿连线（或作为块的起始节点、跳转目标）到达节点
	 */
	void arrive(Execution parent, Node node, Transition t) {
		// Merging applies only to smart-merge nodes with several incoming transitions reached
		// along a transition. Start nodes and jump targets always get a new READY execution.
		boolean merging = node.smartMerge && node.incomings.size() > 1 && t != null;
		if (merging) {
			// A later token joins the existing ARRIVED execution and records its own transition,
			// instead of creating a second execution.
			for (Execution x : parent.children) {
				if (x.getNode() == node && x.status == Status.ARRIVED) {
					x.transitionId = t.getId();
					sync(x).reenter(x);
					return;
				}
			}
		}
		Execution x = new Execution(this, parent, node, newId(node), false);
		x.transitionId = t == null ? null : t.getId();
		x.initLocals();
		// An ARRIVED execution waits until findFireableMerge finds no sibling that can still reach
		// it.
		x.status = merging ? Status.ARRIVED : Status.READY;
		parent.children.add(x);
		sync(x).begin(x);
		fire(x, Event.ON_CREATED);
	}

	private String newId(Node node) {
		NodeExecutionSync s = node.getSynchronizer();
		String newId = s == null ? null : s.newId(node, this);
		// Without a synchronizer-supplied id, a counter is used, so the first generated id is 1.
		return newId != null ? newId : String.valueOf(++seq);
	}

	private void complete(Execution e) {
		fire(e, Event.ON_APP_COMPLETED);
		if (isClosed()) {
			return;
		}
		// Completing the root closes the instance. The root has no transitions and no synchronizer
		// call.
		if (e == root) {
			fire(e, Event.ON_COMPLETED);
			e.status = Status.COMPLETED;
			state = State.Closed;
			return;
		}
		// Outgoing transitions are chosen before the synchronizer and the ON_COMPLETED listeners
		// run.
		List<Transition> next = select(e, Transition.Type.NORMAL);
		sync(e).complete(e);
		fire(e, Event.ON_COMPLETED);
		if (isClosed()) {
			return;
		}
		leave(e, next);
	}

	private void leave(Execution e, List<Transition> next) {
		Execution parent = e.getParent();
		// A completed sub-flow root returns to its call execution and copies outputs back instead
		// of following transitions.
		if (e.isFlowRoot()) {
			parent.children.remove(e);
			finishSubFlow(e, parent);
			return;
		}
		// New executions are added before this one is removed, so checkParent never sees a
		// momentarily empty block. A node with no selected transition simply ends its token.
		for (Transition t : next) {
			arrive(parent, t.getTarget(), t);
		}
		parent.children.remove(e);
		checkParent(parent);
	}

	private List<Transition> select(Execution e, Transition.Type type) {
		List<Transition> list = new ArrayList<Transition>(2);
		// Transitions are tested in the order they were added. Without multiChoice only the first
		// accepted one is taken; with it every accepted one is taken. The list may be empty.
		for (Transition t : e.getNode().outgoings) {
			if (t.getType() == type && t.accept(e)) {
				list.add(t);
				if (!e.getNode().multiChoice) {
					break;
				}
			}
		}
		return list;
	}

	private void finishSubFlow(Execution r, Execution call) {
		Node n = call.getNode();
		Flow sub = r.getNode().getFlow();
		// Outputs are copied back by position up to the shorter list, assigned in the call
		// execution's scope.
		for (int i = 0; i < n.callOutputs.length && i < sub.outputs.size(); i++) {
			call.set(n.callOutputs[i], r.get(sub.outputs.get(i).getName()));
		}
		// DONE lets the next run complete the call node and follow its transitions.
		call.status = Status.DONE;
	}

	/**
	 * 子活动都结束后，块（或多实例的单次执行）的业务完成
	 */
	void checkParent(Execution p) {
		// Only executions waiting on children are checked; other statuses are left untouched.
		if (p.status != Status.CHILDREN) {
			return;
		}
		for (Execution child : p.children) {
			// Completed node executions are removed from the list, so any remaining child, apart
			// from COMPLETED instances, keeps the parent waiting.
			if (child.status != Status.COMPLETED) {
				return;
			}
		}
		if (p.isInstance()) {
			// A completed instance checks its block in turn, so the last finishing instance
			// completes the block.
			p.status = Status.COMPLETED;
			checkParent(p.getParent());
		} else {
			if (p.getNode().isMultiInstance()) {
				collectInstances(p);
			}
			// Children are cleared once results are collected, so no COMPLETED instance stays in
			// the tree.
			p.children.clear();
			p.status = Status.DONE;
		}
	}

	private void collectInstances(Execution e) {
		Node n = e.getNode();
		String elementVar = e.getElementVar();
		List<Object> elements = new ArrayList<Object>(e.children.size());
		for (Execution inst : e.children) {
			// The split variable is replaced by the current element values in instance order, so
			// changes made to an element inside an instance are kept.
			elements.add(inst.locals.get(elementVar));
		}
		Execution last = e.children.isEmpty() ? null : e.children.get(e.children.size() - 1);
		e.set(n.splitVar, elements);
		if (n.returnVars != null) {
			for (String r : n.returnVars) {
				// Return variables come only from the last instance. For example, with instances
				// #0 to #2, the value from #2 is used.
				if (!r.equals(n.splitVar) && last != null && last.locals.containsKey(r)) {
					e.set(r, last.locals.get(r));
				}
			}
		}
	}

	/**
	 * 有补偿连线的节点失败时，不挂起流程而沿补偿连线转移
	 */
	private boolean compensate(Execution e, RuntimeException t) {
		// Only node executions can compensate; roots and instances always suspend.
		if (!e.isNodeExecution() || e.getParent() == null) {
			return false;
		}
		List<Transition> next = select(e, Transition.Type.COMPENSATION);
		if (next.isEmpty()) {
			return false;
		}
		// The failure is logged and reported to the synchronizer, but the execution is never
		// marked FAILED; it leaves along the compensation transitions.
		log(e, Logger.Level.WARN, t, null);
		sync(e).fail(e);
		leave(e, next);
		return true;
	}

	private void fail(Execution e, Status phase, Throwable t) {
		e.status = Status.FAILED;
		// The retry phase is DONE or WAITING when failure happened there, and READY otherwise. So
		// resume either completes again, waits again, or restarts the node.
		e.failedStatus = phase == Status.DONE || phase == Status.WAITING ? phase : Status.READY;
		try {
			sync(e).fail(e);
			// ON_SUSPENED is offered to this execution and every ancestor. fire skips instances
			// and the roots of called sub-flows.
			for (Execution x = e; x != null; x = x.getParent()) {
				fire(x, Event.ON_SUSPENED);
			}
			for (Listener command : e.getNode().commands) {
				command.execute(e);
			}
		} catch (TaskCancelException err) {
			throw err;
		} catch (Throwable err) {
			// Errors thrown by listeners or commands are only logged, so the original failure
			// still reaches the caller.
			log(e, Logger.Level.ERROR, err, null);
		}
	}

	void log(Execution e, Logger.Level level, Throwable t, String text) {
		Logger logger = flow.getLogger();
		// Without a logger nothing is recorded. The INFO branch uses the text, while ERROR and
		// WARN use the throwable.
		if (logger == null) {
			return;
		}
		if (level == Logger.Level.ERROR) {
			logger.error(e, t);
		} else if (level == Logger.Level.WARN) {
			logger.warn(e, t);
		} else {
			logger.info(e, text);
		}
	}

	/**
	 * 跳转：结束活动 from（记为跳过），在同一块内的目标节点上创建就绪的活动
	 */
	void jumpTo(String from, String[] targets) {
		if (isClosed()) {
			throw new IllegalStateException(String.format("流程实例（%s）已结束，不能跳转。", id));
		}
		Execution e = getExecution(from);
		// Only node executions can jump, so a flow root or an instance cannot be moved.
		if (e.getParent() == null || !e.isNodeExecution()) {
			throw new IllegalArgumentException(String.format("活动（%s）不能跳转。", from));
		}
		Execution parent = e.getParent();
		List<Node> nodes = new ArrayList<Node>(targets.length);
		for (String target : targets) {
			Node n = e.getNode().getFlow().getNode(target);
			// Every target must share the parent of the source node; all targets are checked
			// before anything changes.
			if (n.getParent() != e.getNode().getParent()) {
				throw new IllegalArgumentException(
						String.format("节点（%1$s）与节点（%2$s）不在同一个块内，不能跳转。", e.getNode().getTitle(), n.getTitle()));
			}
			nodes.add(n);
		}
		// The synchronizer records the skip, and the execution is removed without firing
		// completion events.
		sync(e).leapOver(e);
		parent.children.remove(e);
		for (Node n : nodes) {
			// A null transition means each target gets a new READY execution, with no merging.
			arrive(parent, n, null);
		}
		log(e, Logger.Level.INFO, null, "跳转到：" + Arrays.toString(targets));
		// With no targets the block may now have no children left and becomes DONE.
		checkParent(parent);
	}

	/**
	 * 触发事件：流程根上的监听器只在主流程根触发，内联子流程根上的不触发
	 */
	private void fire(Execution e, Event event) {
		// Instances never fire. Sub-flow roots do not fire either, so listeners on a called flow's
		// root run only when that flow is started as a main flow.
		if (e.isInstance() || (e.isFlowRoot() && e != root)) {
			return;
		}
		if (flowTrace != null) {
			flowTrace.trace(e, event);
		}
		for (Listener l : e.getNode().getListeners(event)) {
			l.execute(e);
		}
	}

	/**
	 * This no-op synchronizer lets every call site invoke sync(e) without null checks.
	 */
	private static final NodeExecutionSync NO_SYNC = new NodeExecutionSync() {
		public String newId(VariableScope define, FlowRuntime runtime) {
			return null;
		}

		public void begin(Execution e) {
		}

		public void reenter(Execution e) {
		}

		public void ready(Execution e) {
		}

		public void started(Execution e) {
		}

		public void suspend(Execution e) {
		}

		public void resume(Execution e) {
		}

		public void complete(Execution e) {
		}

		public void fail(Execution e) {
		}

		public void terminate(Execution e) {
		}

		public void leapOver(Execution e) {
		}
	};

	private static NodeExecutionSync sync(Execution e) {
		// Only node executions use the node's synchronizer; roots and instances always get the
		// no-op version.
		NodeExecutionSync s = e.isNodeExecution() ? e.getNode().getSynchronizer() : null;
		return s == null ? NO_SYNC : s;
	}

	public Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("id", id);
		json.put("flow", flow.getId());
		json.put("state", state.name());
		json.put("terminated", terminated);
		json.put("seq", seq);
		// Transient properties, the logger level, the trace and the last execution are not saved
		// and start empty or default after fromJson.
		json.put("properties", properties);
		json.put("root", root.toJson());
		return json;
	}

	@SuppressWarnings("unchecked")
	static FlowRuntime fromJson(Flow flow, Map<String, Object> json) {
		// The saved state, including Suspended derived from failures, is restored from its name;
		// seq continues from the saved value.
		FlowRuntime runtime = new FlowRuntime(flow, D.s(json.get("id")), true);
		runtime.state = State.valueOf(D.s(json.get("state")));
		runtime.terminated = D.x(json.get("terminated"));
		runtime.seq = D.i(json.get("seq"));
		Map<String, Object> props = (Map<String, Object>) json.get("properties");
		if (props != null) {
			runtime.properties.putAll(props);
		}
		// The execution tree is rebuilt against the given flow definition, so node ids stored in
		// the JSON must exist in it.
		runtime.root = Execution.fromJson(runtime, null, flow.getRoot(), (Map<String, Object>) json.get("root"));
		return runtime;
	}

	@Override
	public String toString() {
		return flow.getTitle() + "[" + id + "]";
	}
}
