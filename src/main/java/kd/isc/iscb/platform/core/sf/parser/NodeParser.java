/*
 * Contract that each node kind implements to configure a NodeBuilder from the node's map of
 * diagram settings.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.Map;

import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 节点解析器：按流程图中节点的设置构建节点（业务、回调、启动器等）
 */
public interface NodeParser {

	void parse(NodeBuilder node, Map<String, Object> item);
}
