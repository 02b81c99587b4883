/*
 * Collects a transition's definition while a flow is built: the ids of its two ends, its type,
 * condition and attributes. build turns it into a Transition once the caller supplies the Flow and
 * the resolved source and target nodes.
 */
package kd.isc.iscb.util.flow.core;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.script.Script;

/**
 * 连线构建器。
 */
public class TransitionBuilder implements Builder {

	private final FlowBuilder flow;
	private final String id;
	private final String title;
	/**
	 * Only ids are kept here; the matching nodes must be passed to build.
	 */
	private final String sourceId;
	private final String targetId;
	private final Transition.Type type;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private Script condition;

	TransitionBuilder(FlowBuilder flow, String id, String title, String sourceId, String targetId,
			Transition.Type type) {
		this.flow = flow;
		this.id = id;
		this.title = title;
		this.sourceId = sourceId;
		this.targetId = targetId;
		// A null type defaults to NORMAL, so getType never returns null.
		this.type = type == null ? Transition.Type.NORMAL : type;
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

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public String getSourceId() {
		return sourceId;
	}

	public String getTargetId() {
		return targetId;
	}

	public Transition.Type getType() {
		return type;
	}

	/** 设置转移条件，以源节点的活动实例为上下文求值，结果为真时转移；不设置即无条件转移 */
	public void setCondition(Script condition) {
		this.condition = condition;
	}

	Transition build(Flow f, Node source, Node target) {
		// Attributes are copied, so the built transition is unaffected by later setAttribute calls
		// on this builder.
		return new Transition(f, id, title, type, source, target, condition, new HashMap<String, Object>(attributes));
	}
}
