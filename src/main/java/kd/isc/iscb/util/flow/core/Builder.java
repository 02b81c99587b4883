/*
 * The operations shared by flow and node builders: identity, access to the owning FlowBuilder, and
 * free-form attributes.
 */
package kd.isc.iscb.util.flow.core;

/**
 * 流程定义构建器的公共部分。
 */
public interface Builder {

	String getId();

	String getTitle();

	FlowBuilder getFlowBuilder();

	void setAttribute(String name, Object value);

	Object getAttribute(String name);
}
