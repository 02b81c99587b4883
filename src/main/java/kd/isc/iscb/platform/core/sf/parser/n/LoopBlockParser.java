/*
 * Configures a loop block node: loop_var names the variable iterated over, the input and output
 * lists name the variables handed into and out of each child instance, and the nested subNode
 * diagram is parsed as the block's children. An ON_READY listener bound to the loop variable is
 * attached before the diagram is parsed.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.l.LoopBlockOnReadyListener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.misc.StringUtil;

public class LoopBlockParser implements NodeParser, Const {

	private static final String LOOP_VAR = "loop_var";
	private static final String OUTPUT = "output";
	private static final String INPUT = "input";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		//可迭代变量
		String splitVar = D.s(item.get(LOOP_VAR));
		// Checked first, so a block without a loop variable fails before anything is registered on
		// the node.
		if (StringUtil.isEmpty(splitVar)) {
			throw new IscBizException(ResManager.loadKDString("循环块内需要配置循环变量。", "LoopBlockParser_0", "isc-iscb-platform-core", new Object[0]));
		}
		//出参
		String[] returnVars = buildReturnVars(item, splitVar);
		//入参
		String[] params = buildParamsVars(item);
		String innerVar = D.s(item.get("inner_split_var"));
		// A non-empty inner_split_var selects the overload that also takes it; otherwise the
		// three-argument form is used.
		if (StringUtil.isEmpty(innerVar)) {
			node.childrenMultiInstance(splitVar, params, returnVars);
		} else {
			node.childrenMultiInstance(splitVar, innerVar, params, returnVars);
		}
		node.listener(Event.ON_READY, new LoopBlockOnReadyListener(splitVar));
		Map<String, Object> diagram = (Map<String, Object>) item.get("subNode");
		// This check runs after the multi-instance setup and the ON_READY listener are already on
		// the node.
		if (diagram == null) {
			throw new IscBizException(ResManager.loadKDString("循环块内需要配置流程图信息", "LoopBlockParser_1", "isc-iscb-platform-core", new Object[0]));
		}
		// Child nodes are parsed before the transitions between them.
		ServiceFlowParser.parseNodes(node, diagram);
        ServiceFlowParser.parseTrans(node.getFlowBuilder(), diagram);
	}

	/**
	 * Splits a comma list, dropping empty parts and duplicates; a HashSet is used, so order is not
	 * kept. For input "a,,b,a" the result holds a and b; a null input gives an empty array.
	 */
	private String[] buildParamsVars(Map<String, Object> item) {
		String s = D.s(item.get(INPUT));
		if (s == null) {
			return new String[0];
		}
		String[] split = s.split(",");
		Set<String> set = new HashSet<>();
		for (String sp: split) {
			if (!StringUtil.isEmpty(sp)) {
				set.add(sp);
			}
		}
		return set.toArray(new String[0]);
	}

	//这里要把split_var传递出去
	private String[] buildReturnVars(Map<String, Object> item, String splitVar) {
		String s = D.s(item.get(OUTPUT));
		if (s == null) {
			return new String[0];
		}
		String[] split = s.split(",");
		Set<String> set = new HashSet<>();
		for (String sp: split) {
			if (!StringUtil.isEmpty(sp)) {
				set.add(sp);
			}
		}
		set.add(splitVar);
		return set.toArray(new String[0]);
	}
}
