/*
 * Records one execution of a node in a flow instance and is the unit FlowRuntime advances.
 * FlowRuntime reads and rewrites status, failedStatus, transitionId, locals, properties and
 * children directly. Executions form a tree. Variable lookup walks up through parents and stops at
 * a flow root, so scripts in a node see locals of enclosing blocks but not those of a calling
 * flow. toJson writes the subtree as nested maps, and fromJson rebuilds it, resolving each child's
 * Node from its parent.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.script.context.Context;

/**
 * 活动实例：令牌在某个节点上的一次执行。活动实例组成树：流程根 → 块/子流程调用 → 块内节点。
 * 作为脚本运行上下文时提供本作用域可见的变量，以及 #RUNTIME（流程实例）。
 */
public class Execution implements Context {

	enum Status {
		/** 汇聚节点上等待其他令牌 */
		ARRIVED,
		/** 就绪，待执行业务 */
		READY,
		/** 等待回调信号 */
		WAITING,
		/** 等待子活动（块、多实例、内联子流程）完成 */
		CHILDREN,
		/** 业务已完成，待完成活动并转移 */
		DONE,
		/** 失败挂起，恢复时从失败的阶段重试 */
		FAILED,
		/** 已完成（仅流程根与多实例的单次执行保留此状态） */
		COMPLETED
	}

	private final FlowRuntime runtime;
	private final Execution parent;
	private final Node node;
	private final String id;
	/** 多实例块中的一次执行 */
	private final boolean instance;

	/**
	 * Stays null until FlowRuntime or fromJson assigns it; toJson calls status.name(), so it must
	 * be set before serialization.
	 */
	Status status;
	Status failedStatus;
	String transitionId;
	/**
	 * Holds only the names this execution owns; get, set and contains use key presence, not a
	 * non-null value, to decide ownership.
	 */
	final Map<String, Object> locals = new LinkedHashMap<String, Object>();
	final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	/**
	 * Holds live child executions only; a node execution is removed from its parent when it
	 * completes or jumps away.
	 */
	final List<Execution> children = new ArrayList<Execution>();

	Execution(FlowRuntime runtime, Execution parent, Node node, String id, boolean instance) {
		this.runtime = runtime;
		this.parent = parent;
		this.node = node;
		this.id = id;
		this.instance = instance;
	}

	public String getId() {
		return id;
	}

	public FlowRuntime getRuntime() {
		return runtime;
	}

	public ProcessElement getDefine() {
		return node;
	}

	Node getNode() {
		return node;
	}

	public Execution getParent() {
		return parent;
	}

	/** 到达本活动的连线ID（起始节点、跳转到达时为 null） */
	public String getTransitionId() {
		return transitionId;
	}

	boolean isInstance() {
		return instance;
	}

	/** 是否某个流程（主流程或内联子流程）的根 */
	boolean isFlowRoot() {
		// Instances are excluded because they reuse their block's Node, which may itself be a
		// root.
		return !instance && node.getParent() == null;
	}

	boolean isNodeExecution() {
		return !instance && node.getParent() != null;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	/**
	 * 人工完成本活动的业务（如忽略失败、跳过等待），流程恢复时本活动直接完成并转移
	 */
	public void completeBiz() {
		// Dropping the children discards unfinished block or sub-flow executions. With DONE
		// status, the next run picks this execution and complete() follows its normal transitions.
		children.clear();
		failedStatus = null;
		status = Status.DONE;
	}

	public Object get(Variable variable) {
		return get(variable.getName());
	}

	public void set(Variable variable, Object value) {
		set(variable.getName(), value);
	}

	@Override
	public Object get(String name) {
		// Lookup order is: locals of this or an enclosing execution up to the flow root, then
		// #RUNTIME, then the runtime's transient properties. A declared variable wins even when
		// its value is null.
		Execution owner = findOwner(name);
		if (owner != null) {
			return owner.locals.get(name);
		}
		if (FlowRuntime.RUNTIME.equals(name)) {
			return runtime;
		}
		return runtime.getTransientProperty(name);
	}

	/**
	 * 给本作用域可见的变量赋值（按变量类型转换）
	 *
	 * @return 变量不存在时返回 false
	 */
	@Override
	public boolean set(String name, Object value) {
		// Only declared variables can be assigned; #RUNTIME and transient properties are never
		// written here. The value is converted using the owner's definitions, not this
		// execution's.
		Execution owner = findOwner(name);
		if (owner == null) {
			return false;
		}
		owner.locals.put(name, owner.narrow(name, value));
		return true;
	}

	@Override
	public boolean contains(String name) {
		return findOwner(name) != null || FlowRuntime.RUNTIME.equals(name)
				|| runtime.getTransientProperty(name) != null;
	}

	/**
	 * For example, a node inside a called sub-flow checks its own locals and then the sub-flow
	 * root, and stops there without reaching the call execution.
	 */
	private Execution findOwner(String name) {
		for (Execution x = this; x != null; x = x.parent) {
			if (x.locals.containsKey(name)) {
				return x;
			}
			if (x.isFlowRoot()) {
				break;
			}
		}
		return null;
	}

	Object narrow(String name, Object value) {
		// When an instance has no innerVar, its element is stored under the split variable's name,
		// whose declared type is the whole collection, so the element is kept unconverted.
		if (instance && node.innerVar == null && name.equals(node.splitVar)) {
			return value; // 多实例中代表当前元素的循环变量
		}
		// An instance's locals include copied parameter names, so it resolves them through
		// findVariable rather than only this node's own map. Names without a VariableImpl are
		// stored as given.
		Variable v = instance ? node.findVariable(name) : node.variables.get(name);
		return v instanceof VariableImpl ? ((VariableImpl) v).narrow(value) : value;
	}

	/** 节点范围内的变量取初始值 */
	void initLocals() {
		// Every variable declared on the node gets a fresh initial value, so get and set treat it
		// as owned here even before any assignment.
		for (VariableImpl v : node.variables.values()) {
			locals.put(v.getName(), v.newValue());
		}
	}

	/** 本活动实例持有的变量名：节点范围的变量；多实例的单次执行为当前元素变量与复制的变量 */
	private List<String> getLocalNames() {
		// Must list the same names that startInstances and initLocals create, so a restored
		// execution owns the same variables as the original.
		List<String> names = new ArrayList<String>();
		if (instance) {
			names.add(getElementVar());
			if (node.params != null) {
				for (String p : node.params) {
					names.add(p);
				}
			}
		} else {
			names.addAll(node.variables.keySet());
		}
		return names;
	}

	String getElementVar() {
		return node.innerVar != null ? node.innerVar : node.splitVar;
	}

	Execution find(String executionId) {
		// Searches depth-first over live executions; an execution already removed from its parent
		// is not found.
		if (id.equals(executionId)) {
			return this;
		}
		for (Execution child : children) {
			Execution x = child.find(executionId);
			if (x != null) {
				return x;
			}
		}
		return null;
	}

	Execution findByNode(String nodeId) {
		// Roots and instances never match, so a node id finds only the first live execution of
		// that node in depth-first order.
		if (isNodeExecution() && node.getId().equals(nodeId)) {
			return this;
		}
		for (Execution child : children) {
			Execution x = child.findByNode(nodeId);
			if (x != null) {
				return x;
			}
		}
		return null;
	}

	Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("id", id);
		json.put("node", node.getId());
		json.put("status", status.name());
		if (failedStatus != null) {
			json.put("failed_status", failedStatus.name());
		}
		if (instance) {
			json.put("instance", Boolean.TRUE);
		}
		if (transitionId != null) {
			json.put("transition", transitionId);
		}
		// Locals and properties are put into the map as the live maps themselves.
		json.put("variables", locals);
		json.put("properties", properties);
		List<Object> list = new ArrayList<Object>(children.size());
		for (Execution child : children) {
			list.add(child.toJson());
		}
		json.put("children", list);
		return json;
	}

	@SuppressWarnings("unchecked")
	static Execution fromJson(FlowRuntime runtime, Execution parent, Node node, Map<String, Object> json) {
		// The Execution is rebuilt from its serialized id, status, failed_status and transition
		// fields, with locals, properties and children restored below.
		Execution e = new Execution(runtime, parent, node, D.s(json.get("id")), D.x(json.get("instance")));
		e.status = Status.valueOf(D.s(json.get("status")));
		String failed = D.s(json.get("failed_status"));
		e.failedStatus = failed == null ? null : Status.valueOf(failed);
		e.transitionId = D.s(json.get("transition"));
		Map<String, Object> vars = (Map<String, Object>) json.get("variables");
		if (vars == null) {
			vars = new LinkedHashMap<String, Object>();
		}
		// Pre-filling keeps every declared name owned, so set still succeeds for variables whose
		// null values were not stored.
		for (String name : e.getLocalNames()) {
			e.locals.put(name, null); // 值为空的变量在序列化时被省略
		}
		for (Map.Entry<String, Object> v : vars.entrySet()) {
			// Each stored value is passed through narrow again, so it follows the declared
			// variable type after the round trip.
			e.locals.put(v.getKey(), e.narrow(v.getKey(), v.getValue()));
		}
		Map<String, Object> props = (Map<String, Object>) json.get("properties");
		if (props != null) {
			e.properties.putAll(props);
		}
		List<Map<String, Object>> list = (List<Map<String, Object>>) json.get("children");
		if (list != null) {
			for (Map<String, Object> item : list) {
				// Children are rebuilt recursively with this execution as their parent, which
				// findOwner and the runtime rely on.
				e.children.add(fromJson(runtime, e, e.childNode(item), item));
			}
		}
		return e;
	}

	private Node childNode(Map<String, Object> item) {
		// The instance check must come first, because an instance of a sub-flow-call block would
		// otherwise be mistaken for the called flow's root.
		if (D.x(item.get("instance"))) {
			return node;
		}
		// The only child of a sub-flow call execution is the called flow's root, so the loader is
		// asked for that flow again.
		if (isNodeExecution() && node.isSubFlowCall()) {
			return node.subFlowLoader.getFlow(this).getRoot();
		}
		// getNode throws if the stored node id no longer exists in the flow.
		return node.getFlow().getNode(D.s(item.get("node")));
	}

	@Override
	public String toString() {
		return node.getTitle() + "[" + id + "]";
	}
}
