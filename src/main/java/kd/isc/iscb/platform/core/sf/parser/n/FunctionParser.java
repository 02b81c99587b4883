/*
 * Reuses the API invoker parser for function nodes. It copies the settings map, defaults func_type
 * to isc_custom_function when unset, and parses the copy so the caller's map is left unchanged.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.flow.core.NodeBuilder;

/**
 * 函数节点：调用自定义函数（isc_custom_function），输入输出的设置与API节点相同
 */
public class FunctionParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Map<String, Object> m = new HashMap<String, Object>(item);
		if (m.get("func_type") == null) {
			m.put("func_type", "isc_custom_function");
		}
		new ApiInvokerParser().parse(node, m);
	}
}
