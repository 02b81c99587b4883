/*
 * Dispatches messages received for a subscriber to each kind of task bound to it: service flows
 * and waiting events, data copy triggers, API calls and bill data subscriptions. Each method looks
 * up its bindings by subscriber ID, starts or invokes them with the message data, and returns what
 * it created. The four methods are independent, and a caller picks which to run.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiInfo;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.MessageStarterParser;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;

/**
 * 收到订阅主题的消息后，启动订阅该主题的各类任务：服务流程、数据同步方案、API和单据数据订阅
 */
public class TaskUtil {
	private static final String MQ_SUBSCRIBER = "mq_subscriber";
	private static final String ENABLE = "enable";

	/**
	 * 启动订阅该主题的服务流程，并把消息送给等待该主题消息的节点（唤醒条件匹配的流程），
	 * 返回已启动的流程（已发布流程ID）和收到消息的等待事件ID
	 */
	public static List<Long> startSfTasks(long subscriber, List<Map<String, Object>> list) {
		List<Long> started = new ArrayList<>();
		for (Long flowId : ServiceFlowRouter.findServiceFlows(subscriber)) {
			// Zero means the flow has no released version, so it is skipped.
			long releasedId = ServiceFlowParser.findReleasedFlowId(flowId);
			if (releasedId == 0) {
				continue;
			}
			Flow flow = ServiceFlowParser.getFlow(releasedId);
			FlowStarter starter = ServiceFlowParser.getStarter(flow);
			// Flows whose starter is not a message starter are skipped even though they are routed
			// to this subscriber.
			if (!(starter instanceof MessageStarterParser.MessageStarter)) {
				continue;
			}
			MessageStarterParser.MessageStarter ms = (MessageStarterParser.MessageStarter) starter;
			// An array starter gets the whole list in one flow instance; otherwise one instance
			// starts per message. Three messages start three instances, yet releasedId is added to
			// started only once.
			if (ms.isArray()) {
				startServiceFlow(releasedId, ms.getAssignValName(), list);
			} else {
				for (Map<String, Object> data : list) {
					startServiceFlow(releasedId, ms.getAssignValName(), data);
				}
			}
			started.add(releasedId);
		}
		for (Long eventId : ServiceFlowRouter.findWaitingEvents(subscriber)) {
			// Each waiting event gets the whole list, and its ID is added to the result after the
			// signal.
			EventWaitingUtil.signal(eventId, list);
			started.add(eventId);
		}
		return started;
	}

	private static long startServiceFlow(long releasedId, String varName, Object data) {
		Map<String, Object> params = new HashMap<>();
		// The message data is bound to the starter's variable name as the only parameter.
		params.put(varName, data);
		return ServiceFlowEngine.createAndStart(releasedId, new Object[0], params);
	}

	/**
	 * 启动订阅该主题的数据同步方案（以消息数据作为源数据），返回创建的执行实例
	 */
	public static List<DynamicObject> startDcTasks(long subscriber, List<Map<String, Object>> list) {
		List<DynamicObject> executions = new ArrayList<>();
		for (DynamicObject trigger : load("isc_data_copy_trigger", subscriber)) {
			// The whole list is the PUSH source. create may return null; such triggers are neither
			// started nor returned.
			DynamicObject exe = DataCopyTask.create(D.l(trigger.getPkValue()), list, DataCopyTask.InitType.PUSH);
			if (exe != null) {
				DataCopyTask.start(exe);
				executions.add(exe);
			}
		}
		return executions;
	}

	/**
	 * 调用订阅该主题的API，返回各API的调用结果
	 */
	public static List<Object> invokeApi(long subscriber, Object data) {
		List<Object> results = new ArrayList<>();
		for (DynamicObject item : load("isc_call_api_by_mq", subscriber)) {
			// load fetched only id, so the full configuration is loaded here for each item.
			DynamicObject cfg = BusinessDataServiceHelper.loadSingle(item.getPkValue(), "isc_call_api_by_mq");
			// format_script_tag is preferred, with format_script used when it is empty.
			String script = D.s(cfg.get("format_script_tag"));
			if (script == null) {
				script = D.s(cfg.get("format_script"));
			}
			ApiInfo api = new ApiInfo(cfg.getString("api_type"), cfg.getLong("api_id"), cfg.getLong("caller_id"), script);
			// Results follow the order of loaded configs; an exception from one invoke stops the
			// rest.
			results.add(api.invoke(data));
		}
		return results;
	}

	/**
	 * 为订阅该主题的单据数据订阅逐条创建并启动任务，返回创建的任务
	 */
	public static List<DynamicObject> startBizTasks(long subscriber, List<Map<String, Object>> list) {
		List<DynamicObject> tasks = new ArrayList<>();
		for (DynamicObject sub : load("isc_mq_bill_data_sub", subscriber)) {
			// One task per subscription per message, each with a single-element list; two
			// subscriptions and three messages create six tasks.
			for (Map<String, Object> data : list) {
				DynamicObject task = BizTask.create(D.l(sub.getPkValue()), Collections.<Object> singletonList(data));
				BizTask.start(task);
				tasks.add(task);
			}
		}
		return tasks;
	}

	private static DynamicObject[] load(String entity, long subscriber) {
		// Shared lookup of the given entity's records bound to the subscriber whose enable field
		// is 1, loading only the id.
		QFilter filter = new QFilter(MQ_SUBSCRIBER, "=", subscriber);
		filter.and(ENABLE, "=", "1");
		return BusinessDataServiceHelper.load(entity, "id", new QFilter[] { filter });
	}
}
