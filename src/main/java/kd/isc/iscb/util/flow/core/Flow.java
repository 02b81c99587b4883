/*
 * Holds a built flow definition: identity, version, attributes, nodes, transitions and the input
 * and output variable lists. FlowBuilder.end fills these through package-visible fields. Runtime
 * code reads nodes by id and flow variables from the root node. It creates new FlowRuntime
 * instances through newInstance and restores saved ones through fromJson.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/**
 * 流程定义（由 FlowBuilder 构建，构建后不再改变，可被缓存并被多个流程实例共享）。
 */
public class Flow implements ProcessElement, VariableScope, ObjectSizeIgnored {

	private final String id;
	private final String title;
	private final int version;
	private final String category;
	private final boolean subFlow;
	private final Map<String, Object> attributes;
	private final Logger logger;

	/**
	 * Set by FlowBuilder.end. The root is not kept in the nodes map, so getNode never returns it.
	 */
	Node root;
	/**
	 * Every non-root node at any nesting depth, keyed by its id, which FlowBuilder keeps unique
	 * across the whole flow.
	 */
	final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
	final Map<String, Transition> transitions = new LinkedHashMap<String, Transition>();
	final List<VariableImpl> inputs = new ArrayList<VariableImpl>();
	final List<VariableImpl> outputs = new ArrayList<VariableImpl>();

	Flow(String id, String title, int version, String category, boolean subFlow, Map<String, Object> attributes,
			Logger logger) {
		this.id = id;
		this.title = title;
		this.version = version;
		this.category = category;
		this.subFlow = subFlow;
		this.attributes = attributes;
		this.logger = logger;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public int getVersion() {
		return version;
	}

	public String getCategory() {
		return category;
	}

	public boolean isSubFlow() {
		return subFlow;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Flow getFlow() {
		return this;
	}

	public Logger getLogger() {
		return logger;
	}

	/** 流程根节点（块），流程变量定义在根节点上 */
	public Node getRoot() {
		return root;
	}

	public Node getNode(String nodeId) {
		// Unlike getTransition, which returns null for an unknown id, a missing node raises an
		// IllegalArgumentException naming the flow.
		Node node = nodes.get(nodeId);
		if (node == null) {
			throw new IllegalArgumentException("流程（" + title + "）中不存在节点：" + nodeId);
		}
		return node;
	}

	public Transition getTransition(String transitionId) {
		return transitions.get(transitionId);
	}

	public List<? extends Variable> getInputVariables() {
		// Callers get read-only views; the lists are filled only while the flow is being built.
		return Collections.unmodifiableList(inputs);
	}

	public List<? extends Variable> getOutputVariables() {
		return Collections.unmodifiableList(outputs);
	}

	public Variable getVariable(String name) {
		// Flow variables are the variables declared on the root node; nested block variables are
		// not found here.
		return root.variables.get(name);
	}

	@Override
	public Variable findVariable(String name) {
		return getVariable(name);
	}

	/** 是否存在需要等待（暂停）的节点 */
	public boolean hasAsyncNodes() {
		// Only the presence of a callback counts: any such node puts its execution into WAITING,
		// where the instance pauses until signal is called.
		for (Node node : nodes.values()) {
			if (node.callback != null) {
				return true;
			}
		}
		return false;
	}

	/** 新建流程实例，流程变量取初始值 */
	public FlowRuntime newInstance(String runtimeId) {
		return new FlowRuntime(this, runtimeId);
	}

	/** 由 FlowRuntime.toJson 的结果恢复流程实例 */
	public FlowRuntime fromJson(Map<String, Object> json) {
		return FlowRuntime.fromJson(this, json);
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
