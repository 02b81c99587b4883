/*
 * Dispatches a data-copy node to one of two parsers. A Map under dc_trigger selects the trigger
 * parser; anything else, including a missing key or a plain string, falls back to the schema
 * parser.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 数据集成节点：选择启动方案（dc_trigger）时按启动方案执行，否则按集成方案（data_copy）执行
 */
public class DataCopyParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		if (item.get("dc_trigger") instanceof Map) {
			new DataCopyTriggerParser().parse(node, item);
		} else {
			new DataCopySchemaParser().parse(node, item);
		}
	}
}
