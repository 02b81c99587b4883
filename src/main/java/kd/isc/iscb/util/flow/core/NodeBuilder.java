/*
 * Mutable builder for a node definition, used alike for leaf nodes, blocks and the flow root.
 * Children are created through node(), which ties them to this builder as parent and to the shared
 * FlowBuilder, and getVariable searches outward through that parent chain. Plugin setters such as
 * biz, call and childrenMultiInstance overwrite earlier values, so the last call wins. Its
 * package-visible fields mirror those of Node one for one.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

/**
 * 节点构建器，也用于构建块（含子节点）与流程根。
 */
public class NodeBuilder implements BlockBuilder {

	private final FlowBuilder flow;
	private final NodeBuilder parent;
	private final String id;
	private final String title;
	private final Map<String, Object> attributes = new HashMap<String, Object>();

	/**
	 * Duplicate names are rejected per node by variable(), but a child may reuse a name that an
	 * ancestor declares.
	 */
	final Map<String, VariableBuilder> variables = new LinkedHashMap<String, VariableBuilder>();
	final List<NodeBuilder> children = new ArrayList<NodeBuilder>();
	final Map<Event, List<Listener>> listeners = new LinkedHashMap<Event, List<Listener>>();
	final List<Listener> commands = new ArrayList<Listener>();

	NodeExecutionSync synchronizer;
	Application application;
	Callback callback;
	boolean smartMerge;
	boolean multiChoice;

	SubFlowLoader subFlowLoader;
	String[] callInputs;
	String[] callOutputs;

	String splitVar;
	String innerVar;
	String[] params;
	String[] returnVars;

	NodeBuilder(FlowBuilder flow, NodeBuilder parent, String id, String title) {
		this.flow = flow;
		this.parent = parent;
		this.id = id;
		this.title = title;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public FlowBuilder getFlowBuilder() {
		return flow;
	}

	public NodeBuilder getParent() {
		return parent;
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	Map<String, Object> getAttributes() {
		return attributes;
	}

	@Override
	public NodeBuilder node(String id, String title) {
		// The child is registered with the FlowBuilder before it joins this node's list; its
		// parent is this builder, which getVariable later walks.
		NodeBuilder node = new NodeBuilder(flow, this, id, title);
		flow.register(node);
		children.add(node);
		return node;
	}

	@Override
	public List<NodeBuilder> children() {
		// Returns the live list, so callers that add or remove entries change this builder's
		// children directly.
		return children;
	}

	/** 节点范围内的变量（仅本节点及其子节点可见） */
	public VariableBuilder variable(String id, String name, String title, DataType dataType) {
		// Only this node's own map is checked, so declaring the same name in a parent block
		// succeeds and the inner definition shadows it.
		if (variables.containsKey(name)) {
			throw new IllegalArgumentException("节点（" + this.title + "）中变量重名：" + name);
		}
		VariableBuilder variable = new VariableBuilder(flow, id, name, title, dataType);
		variables.put(name, variable);
		return variable;
	}

	/** 由本节点向外逐层查找变量，找不到返回 null */
	public VariableBuilder getVariable(String name) {
		for (NodeBuilder n = this; n != null; n = n.parent) {
			VariableBuilder v = n.variables.get(name);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	public void setSynchronizer(NodeExecutionSync synchronizer) {
		this.synchronizer = synchronizer;
	}

	/** 汇聚：等到所有可能到达的令牌都到达后才执行 */
	public void smartMerge() {
		this.smartMerge = true;
	}

	/** 分支：所有满足条件的出口连线都转移（否则只走第一个满足条件的连线） */
	public void multiChoice() {
		this.multiChoice = true;
	}

	public void listener(Event event, Listener listener) {
		List<Listener> list = listeners.get(event);
		if (list == null) {
			// Lists are created lazily per event, so an event with no listener has no entry at
			// all.
			list = new ArrayList<Listener>(2);
			listeners.put(event, list);
		}
		list.add(listener);
	}

	/** 插入节点失败时执行的命令（先插入的后执行），命令执行时活动实例已处于失败状态 */
	public void insertCommand(Listener command) {
		// Adding at index 0 reverses insertion order: inserting A then B stores [B, A], so B runs
		// first.
		commands.add(0, command);
	}

	public void biz(Application application) {
		this.application = application;
	}

	public void biz(Application application, Callback callback) {
		this.application = application;
		this.callback = callback;
	}

	/**
	 * 内联调用子流程：inputs 依次对应子流程的输入变量，outputs 依次接收子流程的输出变量（均为本节点可见的变量名）。
	 */
	public void call(SubFlowLoader loader, String[] inputs, String[] outputs) {
		this.subFlowLoader = loader;
		this.callInputs = inputs;
		this.callOutputs = outputs;
	}

	/**
	 * 子节点按列表变量 splitVar 的每个元素各执行一次，每次执行时 splitVar 取当前元素。
	 */
	public void childrenMultiInstance(String splitVar, String[] params, String[] returnVars) {
		// Passing null for innerVar means the current element is exposed under splitVar itself.
		childrenMultiInstance(splitVar, null, params, returnVars);
	}

	/**
	 * 子节点按列表变量 splitVar 的每个元素各执行一次，每次执行时变量 innerVar 取当前元素（innerVar 为空时用 splitVar）。
	 * params 为每次执行时复制一份的变量；returnVars 为每次执行结束时写回外层的变量，
	 * 其中 splitVar 写回为各次执行中当前元素变量最终值组成的列表。
	 */
	public void childrenMultiInstance(String splitVar, String innerVar, String[] params, String[] returnVars) {
		this.splitVar = splitVar;
		this.innerVar = innerVar;
		this.params = params;
		this.returnVars = returnVars;
	}

	public boolean hasInComings() {
		// Asks the FlowBuilder by this node's id instead of keeping its own record of incoming
		// transitions.
		return flow.hasIncomings(id);
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
