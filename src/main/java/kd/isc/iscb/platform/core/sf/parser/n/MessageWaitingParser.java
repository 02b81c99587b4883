/*
 * Builds a message waiting node at parse time. It first checks that the target variable exists. It
 * then compiles the compare values of every condition row into one list script for the waiting
 * application, attaches a callback that writes the received data to that variable, and adds a
 * listener that removes the signal when the node terminates. Last, it registers a trigger holding
 * the subscribed topic and the condition field names. Values and field names are read from the
 * same filter_entry rows in the same order, so their positions line up.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingCallback;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingCancelled;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;

/**
 * 消息等待节点：登记等待信号（由“比较值”计算），收到匹配的消息数据时把数据赋给变量并继续；
 * 与事件等待节点共用等待信号和唤醒机制：发布时为订阅主题登记等待事件（MessageWaitingTrigger），主题收到的消息经 EventWaitingUtil.signal 送来
 */
public class MessageWaitingParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String targetVar = D.s(item.get(VARIABLES_VALUE));
		// A missing variable name and a name the node cannot resolve are rejected the same way,
		// before anything is attached to the node.
		if (targetVar == null || node.getVariable(targetVar) == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("消息等待节点（%1$s）的赋值变量（%2$s）不存在。",
					"MessageWaitingParser_0", "isc-iscb-platform-core"), node.getTitle(), targetVar));
		}
		Map<String, Object> ctx = ServiceFlowParser.getScriptContext(node);
		// getSignalValues runs here, before getSignalFields further down, so an empty or missing
		// filter_entry is reported before getSignalFields iterates the same list.
		Script script = Script.compileSimpleScript(getSignalValues(node.getTitle(), item), ctx);
		node.biz(new EventWaitingApplication(script), new EventWaitingCallback(targetVar));
		node.listener(Event.ON_TERMINATED, EventWaitingCancelled.INS);

		Resource subscriber = ServiceFlowParser.getResource(node.getFlowBuilder(), D.s(item.get(MQ_SUBSCRIBER)), node.getTitle());
		ServiceFlowParser.registerFlowTrigger(node.getFlowBuilder(), new MessageWaitingTrigger(ServiceFlowParser.getServiceFlowId(node.getFlowBuilder()),
				node.getId(), node.getTitle(), D.l(subscriber.getDynamicObject().getPkValue()), getSignalFields(node.getTitle(), item)));
	}

	/** 消息数据中与“比较值”逐个比较的字段（条件字段） */
	private String getSignalFields(String nodeTitle, Map<String, Object> item) {
		StringBuilder s = new StringBuilder();
		for (Map<?, ?> e : (List<Map<?, ?>>) item.get("filter_entry")) {
			String column = D.s(e.get("filter_column"));
			if (column == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）没有设置“等待条件”的“条件字段”。",
						"MessageWaitingParser_3", "isc-iscb-platform-core"), nodeTitle));
			}
			// Joins column names with commas and no spaces; rows with columns a and b give "a,b".
			s.append(s.length() > 0 ? "," : "").append(column);
		}
		return s.toString();
	}

	private String getSignalValues(String nodeTitle, Map<String, Object> item) {
		List<Map<?, ?>> entries = (List<Map<?, ?>>) item.get("filter_entry");
		if (entries == null || entries.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）没有设置“等待条件”。", "MessageWaitingParser_1",
					"isc-iscb-platform-core"), nodeTitle));
		}
		StringBuilder s = new StringBuilder("[ ");
		for (Map<?, ?> e : entries) {
			String value = D.s(e.get("filter_value"));
			if (value == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）没有设置“等待条件”的“比较值”。",
						"MessageWaitingParser_2", "isc-iscb-platform-core"), nodeTitle));
			}
			// The builder starts as "[ " of length 2, so a separator is added only from the second
			// value on; values v1 and v2 give "[ v1, v2 ]", a list expression whose elements are
			// each row's value text.
			if (s.length() > 2) {
				s.append(", ");
			}
			s.append(value);
		}
		return s.append(" ]").toString();
	}
}
