/*
 * Parses an ordinary transition. When the item carries condition text, it is compiled against the
 * transition's script context and set on the builder; without one, no condition is set.
 */
package kd.isc.iscb.platform.core.sf.parser.t;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.TransitionParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.TransitionBuilder;
import kd.isc.iscb.util.script.Script;

/**
 * 普通转移（连线）：设置了条件时，条件成立才转移
 */
public class NormalTransitionParser implements TransitionParser {

	@Override
	public void parse(TransitionBuilder tran, Map<String, Object> item) {
		String condition = D.s(item.get("condition"));
		if (condition != null) {
			Map<String, Object> ctx = ServiceFlowParser.getScriptContext(tran);
			tran.setCondition(Script.compile(condition, ctx));
		}
	}
}
