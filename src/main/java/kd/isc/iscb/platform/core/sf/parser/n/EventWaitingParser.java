/*
 * Configures an event-waiting node. The node's compare values are compiled into a script for an
 * EventWaitingApplication, and an EventWaitingCallback writes the result into the chosen variable.
 * An EventWaitingTrigger is registered on the flow; its enable and disable manage the stored
 * waiting-event record. EventWaitingCancelled listens for the node's termination.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingCallback;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingCancelled;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.script.Script;

public class EventWaitingParser implements NodeParser {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flow = node.getFlowBuilder();
		String nodeTitle = node.getTitle();
		String targetVar = (String) item.get("variables_value");
		String signalValues = getSignalValues(nodeTitle, item);

		Map<String, Object> ctx = ServiceFlowParser.getScriptContext(node);
		// The script is compiled once, at parse time, against the node's script context.
		Script script = Script.compileSimpleScript(signalValues, ctx);
		Application app = new EventWaitingApplication(script);
		Callback callback = new EventWaitingCallback(targetVar);
		node.biz(app, callback);

		long flowId = ServiceFlowParser.getServiceFlowId(flow);
		String nodeId = node.getId();
		String bill_events = getBillEvents(node, item);
		// The trigger receives the raw node map, so it reads the schema and filter rows itself
		// when enabled.
		EventWaitingTrigger trigger = new EventWaitingTrigger(nodeId, item, flowId, nodeTitle, bill_events);
		ServiceFlowParser.registerFlowTrigger(flow, trigger);

		node.listener(Event.ON_TERMINATED, EventWaitingCancelled.INS);
	}

	private String getSignalValues(String nodeTitle, Map<String, Object> item) {
		// Builds a script array literal from each filter row's compare value; e.g. values a and b
		// give "[ a, b ]". The buffer starts as "[ " with length 2, so a comma goes only before
		// the second and later values.
		StringBuilder s = new StringBuilder("[ ");
		for (Map<?, ?> e : (List<Map<?, ?>>) item.get("filter_entry")) {
			if (s.length() > 2)
				s.append(", ");
			String column = D.s(e.get("filter_value"));
			if (column != null)
				s.append(column);
			else
				throw new IscBizException(
						String.format(ResManager.loadKDString("节点（%s）没有设置“等待条件”的“比较值”。", "EventWaitingParser_3",
								"isc-iscb-platform-core", new Object[] {}), nodeTitle));
		}
		s.append(" ]");
		return s.toString();
	}

	private String getBillEvents(NodeBuilder node, Map<String, Object> item) {
		String bill_events = D.s(item.get("bill_events"));
		// Same three-character threshold as the starter: anything shorter counts as no selected
		// events.
		if (bill_events == null || bill_events.length() < 3) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("节点（%s）没有选择监听事件。", "EventWaitingParser_4", "isc-iscb-platform-core", new Object[] {}),
							node.getTitle()));
		}
		return bill_events;
	}
}
