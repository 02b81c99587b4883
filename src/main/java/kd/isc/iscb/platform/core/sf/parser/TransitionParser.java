/*
 * Contract for filling a TransitionBuilder, such as its condition, from one connector line's
 * settings map.
 */
package kd.isc.iscb.platform.core.sf.parser;

import java.util.Map;

import kd.isc.iscb.util.flow.core.TransitionBuilder;

/**
 * 连线解析器：按流程图中连线的设置构建连线（转移条件等）
 */
public interface TransitionParser {

	void parse(TransitionBuilder tran, Map<String, Object> item);
}
