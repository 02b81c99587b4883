/*
 * Adds child-node creation and child listing to the common Builder operations.
 */
package kd.isc.iscb.util.flow.core;

import java.util.List;

/**
 * 可包含子节点的构建器（流程、块节点）。
 */
public interface BlockBuilder extends Builder {

	/** 在本块内新增节点，节点ID在整个流程内唯一 */
	NodeBuilder node(String id, String title);

	List<NodeBuilder> children();
}
