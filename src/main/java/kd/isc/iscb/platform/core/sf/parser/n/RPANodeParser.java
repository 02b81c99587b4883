/*
 * Converts an RPA node's settings into an RPAApplication attached to the node. parse requires the
 * node title, RPA flow number, robot id and version, builds the input parameter map from the
 * "input" setting, and, when an output expression is configured, adds a setter that receives the
 * result.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.RPAApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

public class RPANodeParser implements NodeParser, Const {
	private static final String OUTPUT = "output";
	private static final String RPA_FLOW = "rpa_flow";
	private static final String RPA_ROBOT = "rpa_robot";
	private static final String RPA_ROBOT_ID = "rpa_robot_id";
	public static final String PARAM_VAR_FIXED = "param_var_fixed";
	public static final String PARAM_VAR = "param_var";


	@Override
	public void parse(NodeBuilder nodeBuilder, Map<String, Object> settingMap) {
		String title = nodeBuilder.getTitle();
		String number = D.s(settingMap.get(RPA_FLOW));
		String robotId =  D.s(settingMap.get(RPA_ROBOT_ID));
		String version =  D.s(settingMap.get("version"));
		// Any one of the four values being empty gives the same "not configured" error for the
		// node.
		if (StringUtil.isEmpty(title) || StringUtil.isEmpty(number) || StringUtil.isEmpty(robotId) ||
				StringUtil.isEmpty(version)) {
			throw new IscBizException(String.format( ResManager.loadKDString("节点【%s】未配置", "RPANodeParser_2", "isc-iscb-platform-core"), title));
		}
		Map<String, Object> map = getInputMap(nodeBuilder, settingMap);
		String output = D.s(settingMap.get(OUTPUT));
		Application application;
		// With no output configured the two-argument-shorter constructor is used, so no result is
		// written back to a flow variable.
		if (!StringUtil.isEmpty(output)) {
			ExprSetter exprSetter = ServiceFlowParser.parseExprSetter(nodeBuilder.getFlowBuilder(), output);
			application = new RPAApplication(number, robotId, version, map, exprSetter);
		} else {
			application = new RPAApplication(number, robotId, version, map);
		}

		nodeBuilder.biz(application);
	}

	/**
	 * Requires the "input" setting to be a map; each entry is itself a map holding a fixed value
	 * and/or a variable expression. A fixed value wins over a variable; an entry with neither is
	 * left out. LinkedHashMap keeps the parameters in input order.
	 */
	private Map<String, Object> getInputMap(NodeBuilder nodeBuilder, Map<String, Object> settingMap) {
		Map<String, Object> input = (Map) settingMap.get("input");
		Map<String, Object> rpaInput = new LinkedHashMap<>(input.size());
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			Map<String, String> values = (Map) entry.getValue();
			String fixed = values.get(PARAM_VAR_FIXED);
			String var = values.get(PARAM_VAR);
			if (!StringUtil.isEmpty(fixed)) {
				// A fixed value is wrapped in an ExprGetter with a null second argument rather
				// than parsed as a flow expression.
				rpaInput.put(entry.getKey(), new ExprGetter(fixed, null));
			} else if (!StringUtil.isEmpty(var)){
				rpaInput.put(entry.getKey(), ServiceFlowParser.parseExprGetter(nodeBuilder.getFlowBuilder(), var));
			}
		}
		return rpaInput;
	}
}
