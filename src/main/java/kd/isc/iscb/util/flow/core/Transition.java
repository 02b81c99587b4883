/*
 * Immutable transition between two nodes of a block, holding the type, source, target, compiled
 * condition and attributes passed to the constructor. accept decides whether the transition fires
 * for a source execution, and Type separates normal transitions from compensation ones.
 */
package kd.isc.iscb.util.flow.core;

import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;

/**
 * 连线：同一个块内两个节点之间的转移，可带条件（脚本表达式，按源活动实例求值）。
 */
public class Transition implements ProcessElement {

	public enum Type {
		/** 普通转移：源节点成功完成后按条件转移 */
		NORMAL,
		/** 补偿转移：源节点失败时转移，失败不再挂起流程 */
		COMPENSATION
	}

	private final Flow flow;
	private final String id;
	private final String title;
	private final Type type;
	private final Node source;
	private final Node target;
	private final Script condition;
	/**
	 * When built by TransitionBuilder.build this is a fresh copy, so later builder edits do not
	 * reach it.
	 */
	private final Map<String, Object> attributes;

	Transition(Flow flow, String id, String title, Type type, Node source, Node target, Script condition,
			Map<String, Object> attributes) {
		this.flow = flow;
		this.id = id;
		this.title = title;
		this.type = type;
		this.source = source;
		this.target = target;
		this.condition = condition;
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

	public Type getType() {
		return type;
	}

	public Node getSource() {
		return source;
	}

	public Node getTarget() {
		return target;
	}

	public Script getCondition() {
		return condition;
	}

	/** 以源活动实例为上下文判断条件是否满足，无条件即满足 */
	boolean accept(Execution e) {
		// A null condition short-circuits, so no script runs and the transition is taken
		// unconditionally.
		return condition == null || D.x(condition.eval(e));
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
