/*
 * Keeps one waiting-event record per flow and node. enable loads the record matching the flow and
 * node filter or creates a new one, then refreshes every field, marks it enabled and saves it.
 * disable deletes whatever the same filter matches. Calling enable again updates the record it
 * finds rather than adding a new one.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.FlowTrigger;

/**
 * 消息等待节点的等待事件（isc_sf_waiting_event）：登记等待的订阅主题（mq_subscriber）和条件字段，
 * 主题收到消息时由 dc/mq/TaskUtil.startSfTasks 经 ServiceFlowRouter.findWaitingEvents 找到并 EventWaitingUtil.signal；停用时删除登记
 */
final class MessageWaitingTrigger implements FlowTrigger {
	private final long flowId;
	private final String nodeId;
	private final String nodeTitle;
	private final long subscriberId;
	private final String signalFields;

	MessageWaitingTrigger(long flowId, String nodeId, String nodeTitle, long subscriberId, String signalFields) {
		this.flowId = flowId;
		this.nodeId = nodeId;
		this.nodeTitle = nodeTitle;
		this.subscriberId = subscriberId;
		this.signalFields = signalFields;
	}

	@Override
	public void enable() {
		DynamicObject event = BusinessDataServiceHelper.loadSingle("isc_sf_waiting_event", "", filters());
		if (event == null) {
			event = BusinessDataServiceHelper.newDynamicObject("isc_sf_waiting_event");
		}
		event.set("service_flow_id", flowId);
		event.set("node", nodeId);
		event.set("node_title", nodeTitle);
		event.set("mq_subscriber_id", subscriberId);
		event.set("signal_fields", signalFields);
		// The creation time is reset on every enable, not only when the record is first made.
		event.set("created_time", new Timestamp(System.currentTimeMillis()));
		event.set("enabled", Boolean.TRUE);
		SaveServiceHelper.save(new DynamicObject[] { event });
	}

	@Override
	public void disable() {
		DeleteServiceHelper.delete("isc_sf_waiting_event", filters());
	}

	private QFilter[] filters() {
		// Both enable and disable go through this filter, so the record they touch is identified
		// only by flow id and node id; subscriber and fields are not part of the key.
		return new QFilter[] { new QFilter("service_flow", "=", flowId).and(new QFilter("node", "=", nodeId)) };
	}
}
