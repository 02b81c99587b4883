/*
 * Read-only identity shared by Node and Transition: id, title, attributes and owning Flow.
 */
package kd.isc.iscb.util.flow.core;

/**
 * 流程定义中的元素（流程根、节点、连线）。
 */
public interface ProcessElement {

	String getId();

	String getTitle();

	Object getAttribute(String name);

	Flow getFlow();
}
