/*
 * Run-time definition of a node, which may also be a block with children or the flow root. The
 * constructor fixes the identity fields, while the package-visible collections and plugin fields
 * are left for same-package code to fill; getters wrap the lists in unmodifiable views. Variable
 * lookup climbs the parent chain, and whether the node splits into instances or calls a sub-flow
 * depends on which fields are non-null.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

/**
 * 节点定义。流程根也是一个节点（块），其变量即流程变量。
 * 节点可以是普通节点（业务+可选回调）、块（含子节点，可多实例循环）、或内联子流程调用。
 */
public class Node implements ProcessElement, VariableScope {

	private final Flow flow;
	private final Node parent;
	private final String id;
	private final String title;
	private final Map<String, Object> attributes;

	/**
	 * Keyed by variable name in declaration order; a name can appear only once per node but may
	 * repeat in an ancestor, where the inner one hides the outer.
	 */
	final Map<String, VariableImpl> variables = new LinkedHashMap<String, VariableImpl>();
	final List<Node> children = new ArrayList<Node>();
	final List<Transition> incomings = new ArrayList<Transition>();
	final List<Transition> outgoings = new ArrayList<Transition>();
	final Map<Event, List<Listener>> listeners = new LinkedHashMap<Event, List<Listener>>();
	final List<Listener> commands = new ArrayList<Listener>();
	/** 同一块内从本节点出发可到达的节点ID */
	final Set<String> reachable = new HashSet<String>();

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

	Node(Flow flow, Node parent, String id, String title, Map<String, Object> attributes) {
		this.flow = flow;
		this.parent = parent;
		this.id = id;
		this.title = title;
		this.attributes = attributes;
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
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public Flow getFlow() {
		return flow;
	}

	public Node getParent() {
		return parent;
	}

	public List<Node> getChildren() {
		return Collections.unmodifiableList(children);
	}

	public List<Transition> getIncomings() {
		return Collections.unmodifiableList(incomings);
	}

	public List<Transition> getOutgoings() {
		return Collections.unmodifiableList(outgoings);
	}

	public Application getApplication() {
		return application;
	}

	public Callback getCallback() {
		return callback;
	}

	public NodeExecutionSync getSynchronizer() {
		return synchronizer;
	}

	public boolean isMultiInstance() {
		// Only splitVar decides this; setting innerVar, params or returnVars without a split
		// variable does not make the node multi-instance.
		return splitVar != null;
	}

	public boolean isSubFlowCall() {
		return subFlowLoader != null;
	}

	@Override
	public Variable findVariable(String name) {
		// Walks from this node outward, so if a block and its parent both declare x the block's
		// variable wins; null means no scope up to the root declares it.
		for (Node n = this; n != null; n = n.parent) {
			Variable v = n.variables.get(name);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** 块内的起始节点：没有进入连线的子节点 */
	List<Node> getStartNodes() {
		List<Node> list = new ArrayList<Node>();
		// Children are scanned in list order, so start nodes keep that order; a block whose
		// children all have incoming transitions yields an empty list.
		for (Node child : children) {
			if (child.incomings.isEmpty()) {
				list.add(child);
			}
		}
		return list;
	}

	List<Listener> getListeners(Event event) {
		List<Listener> list = listeners.get(event);
		// Returns a shared empty list instead of null so callers can iterate directly; the
		// non-empty case hands back the stored mutable list.
		return list == null ? Collections.<Listener> emptyList() : list;
	}

	boolean canReach(Node target) {
		return reachable.contains(target.getId());
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
