/*
 * Collects a flow definition as a NodeBuilder tree, transitions that name nodes by id, and input
 * and output variable names, then end() turns it into a Flow. end copies the node tree recursively
 * and only then resolves transitions, so a transition may name a node added after it. It rejects
 * transitions that cross blocks and computes each node's reachable set. Applications and callbacks
 * are compiled last, against the finished graph.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * 流程定义构建器：先构建变量、节点、连线，最后 end() 得到不可变的 Flow。
 */
public class FlowBuilder implements BlockBuilder {

	private final String id;
	private final String title;
	private final int version;
	private final String category;
	private final boolean subFlow;
	/**
	 * Copied into the Flow at end(), so later changes to the builder do not reach a built flow.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final NodeBuilder root;
	/**
	 * Filled by register and used to reject duplicate node ids across all nesting levels.
	 */
	private final Map<String, NodeBuilder> nodes = new LinkedHashMap<String, NodeBuilder>();
	private final List<TransitionBuilder> transitions = new ArrayList<TransitionBuilder>();
	private final List<String> inputs = new ArrayList<String>();
	private final List<String> outputs = new ArrayList<String>();
	private Logger logger;

	FlowBuilder(String id, String title, int version, String category, boolean subFlow) {
		this.id = id;
		this.title = title;
		this.version = version;
		this.category = category;
		this.subFlow = subFlow;
		// The root builder carries the flow's own id and title, which is why register forbids a
		// node with that id.
		this.root = new NodeBuilder(this, null, id, title);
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

	public boolean isSubFlow() {
		return subFlow;
	}

	@Override
	public FlowBuilder getFlowBuilder() {
		return this;
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/** 流程根（块），流程级的监听器挂在根上 */
	public NodeBuilder getRootBuilder() {
		return root;
	}

	@Override
	public NodeBuilder node(String id, String title) {
		return root.node(id, title);
	}

	@Override
	public List<NodeBuilder> children() {
		return root.children();
	}

	public NodeBuilder getNode(String id) {
		return nodes.get(id);
	}

	void register(NodeBuilder node) {
		// A node may not reuse the flow id, because the root is stored under that id in Flow.nodes
		// while the tree is built.
		if (nodes.containsKey(node.getId()) || id.equals(node.getId())) {
			throw new IllegalArgumentException("流程（" + title + "）中节点ID重复：" + node.getId());
		}
		nodes.put(node.getId(), node);
	}

	/**
	 * Only transitions added so far are checked, so the answer depends on call order.
	 */
	boolean hasIncomings(String nodeId) {
		for (TransitionBuilder t : transitions) {
			if (nodeId.equals(t.getTargetId())) {
				return true;
			}
		}
		return false;
	}

	/** 连线的起点和终点必须在同一个块内（可在解析块内的图时调用） */
	public TransitionBuilder transition(String id, String title, String sourceId, String targetId,
			Transition.Type type) {
		// Source and target ids are not checked here; end() resolves them and throws if either
		// node is missing.
		TransitionBuilder trans = new TransitionBuilder(this, id, title, sourceId, targetId, type);
		transitions.add(trans);
		return trans;
	}

	/** 流程变量 */
	public VariableBuilder variable(String id, String name, String title, DataType dataType) {
		return root.variable(id, name, title, dataType);
	}

	public VariableBuilder getVariable(String name) {
		return root.variables.get(name);
	}

	/** 流程变量（名称到变量），可直接作为脚本编译上下文 */
	public Map<String, VariableBuilder> getVariables() {
		// Returns a copy, so adding entries to it does not declare new flow variables.
		return new LinkedHashMap<String, VariableBuilder>(root.variables);
	}

	public void addInput(String name) {
		inputs.add(name);
	}

	public void addOutput(String name) {
		outputs.add(name);
	}

	public Flow end() {
		Flow flow = new Flow(id, title, version, category, subFlow, new HashMap<String, Object>(attributes), logger);
		// Building the tree puts every node, including the root, into flow.nodes.
		flow.root = build(flow, null, root);
		// The root is removed so that Flow.nodes holds only real nodes; reachability and
		// compilation below skip it.
		flow.nodes.remove(id);
		// Input and output names must be root (flow-level) variables. Order is kept, because
		// prepare and sub-flow calls map values by position.
		addParameters(flow, inputs, flow.inputs);
		addParameters(flow, outputs, flow.outputs);
		for (TransitionBuilder tb : transitions) {
			Node source = findNode(flow, tb, tb.getSourceId());
			Node target = findNode(flow, tb, tb.getTargetId());
			// Nodes in different blocks, or a block and one of its own children, have different
			// parents and are rejected.
			if (source.getParent() != target.getParent()) {
				throw new IllegalArgumentException(String.format("连线（%s）的起点（%s）和终点（%s）不在同一个块内！", tb.getTitle(),
						source.getTitle(), target.getTitle()));
			}
			// The transition is registered on both ends and in the flow, so Node.outgoings follows
			// the order in which transitions were added, and select relies on that order.
			Transition t = tb.build(flow, source, target);
			source.outgoings.add(t);
			target.incomings.add(t);
			flow.transitions.put(t.getId(), t);
		}
		// Reachability is computed once for every node, after all transitions are linked.
		for (Node node : flow.nodes.values()) {
			collectReachable(node);
		}
		// Applications and callbacks compile last, so they see the complete graph, variables and
		// reachable sets.
		for (Node node : flow.nodes.values()) {
			if (node.application != null) {
				node.application.compile(node);
			}
			if (node.callback != null) {
				node.callback.compile(node);
			}
		}
		return flow;
	}

	private Node build(Flow flow, Node parent, NodeBuilder nb) {
		// Each node gets its own copy of the builder's attributes, and its listener lists are also
		// copied.
		Node node = new Node(flow, parent, nb.getId(), nb.getTitle(), new HashMap<String, Object>(nb.getAttributes()));
		flow.nodes.put(node.getId(), node);
		for (VariableBuilder vb : nb.variables.values()) {
			node.variables.put(vb.getName(), vb.build());
		}
		for (Map.Entry<Event, List<Listener>> e : nb.listeners.entrySet()) {
			node.listeners.put(e.getKey(), new ArrayList<Listener>(e.getValue()));
		}
		node.commands.addAll(nb.commands);
		node.synchronizer = nb.synchronizer;
		node.application = nb.application;
		node.callback = nb.callback;
		node.smartMerge = nb.smartMerge;
		node.multiChoice = nb.multiChoice;
		node.subFlowLoader = nb.subFlowLoader;
		node.callInputs = nb.callInputs;
		node.callOutputs = nb.callOutputs;
		node.splitVar = nb.splitVar;
		node.innerVar = nb.innerVar;
		node.params = nb.params;
		node.returnVars = nb.returnVars;
		// Children are built depth-first with this node as their parent, which the same-block
		// checks compare.
		for (NodeBuilder child : nb.children) {
			node.children.add(build(flow, node, child));
		}
		return node;
	}

	private void addParameters(Flow flow, List<String> names, List<VariableImpl> list) {
		for (String name : names) {
			VariableImpl v = flow.root.variables.get(name);
			if (v == null) {
				throw new IllegalArgumentException("流程（" + title + "）的输入输出变量不存在：" + name);
			}
			list.add(v);
		}
	}

	private Node findNode(Flow flow, TransitionBuilder tb, String nodeId) {
		Node node = flow.nodes.get(nodeId);
		if (node == null) {
			throw new IllegalArgumentException(String.format("连线（%s）连接的节点（%s）不存在！", tb.getTitle(), nodeId));
		}
		return node;
	}

	/**
	 * For A→B, B→C and C→A, A's reachable set becomes {B, C, A}. A node includes itself only when
	 * it lies on a cycle. The add check stops revisiting, so cycles terminate.
	 */
	private static void collectReachable(Node node) {
		Deque<Node> stack = new ArrayDeque<Node>();
		stack.push(node);
		while (!stack.isEmpty()) {
			Node n = stack.pop();
			for (Transition t : n.outgoings) {
				if (node.reachable.add(t.getTarget().getId())) {
					stack.push(t.getTarget());
				}
			}
		}
	}
}
