/*
 * Keeps one persisted isc_sf_waiting_event record per flow and node in step with flow enablement.
 * enable loads the existing record or creates one with a fresh id, fills it from the node
 * settings, attaches it through EventWaitingUtil, and saves it. disable detaches an existing
 * record and saves it as disabled. loadEvent only locates the record; both paths reload it by
 * primary key before changing it.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.FlowTrigger;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

final class EventWaitingTrigger implements FlowTrigger {
    private final String nodeId;
    private final Map<String, Object> item;
    private final long flowId;
    private final String nodeTitle;
	/**
	 * Comma-separated event list, already validated by EventWaitingParser.
	 */
	private final String bill_events;

    EventWaitingTrigger(String nodeId, Map<String, Object> item, long flowId, String nodeTitle, String bill_events) {
        this.nodeId = nodeId;
        this.item = item;
        this.flowId = flowId;
        this.nodeTitle = nodeTitle;
		this.bill_events=bill_events;
    }

    @Override
    public void enable() {
        DynamicObject event = createEventObject();
        setEventInfo(event);
        // Attaching runs after every field is set and before the save, so a failing attach leaves
        // the record unsaved.
        EventWaitingUtil.attachEvent(event);
        SaveServiceHelper.save(new DynamicObject[]{event});
    }

	private void setEventInfo(DynamicObject event) {
		event.set("service_flow_id", flowId);
        event.set("node", nodeId);
        event.set("node_title", nodeTitle);
        // The node's data_schema value is stored directly as the schema id through D.l.
        event.set("meta_schema_id", D.l(item.get("data_schema")));
		event.set("events", bill_events);
        event.set("requires", "...");
        // The requirement map is stored as JSON in requires_tag.
        event.set("requires_tag", Json.toString(EventWaitingUtil.initRequiresMap(item)));
        event.set("signal_fields", getSignalFields(item));
        // created_time is reset on every enable, even when an existing record is reused.
        event.set("created_time", new Timestamp(System.currentTimeMillis()));
        event.set("enabled", Boolean.TRUE);
	}

	private DynamicObject createEventObject() {
		DynamicObject event = loadEvent();
        if (event == null) {
            event = BusinessDataServiceHelper.newDynamicObject("isc_sf_waiting_event");
            event.set("id", IDService.get().genLongId());
        } else {
			// Reloading by primary key makes the save update the existing row instead of inserting
			// a new one.
			event = BusinessDataServiceHelper.loadSingle(event.getPkValue(), "isc_sf_waiting_event");
        }
		return event;
	}

    private String getSignalFields(Map<String, Object> item) {
        StringBuilder s = new StringBuilder();
        // Joins each filter row's column with commas, in the same row order EventWaitingParser
        // uses for the compare values; e.g. columns a and b give "a,b", and a row without a column
        // aborts with the node title.
        for (Map<?, ?> e : (List<Map<?, ?>>)item.get("filter_entry")) {
            if (s.length() > 0)
                s.append(',');
            String column = D.s(e.get("filter_column"));
			if (column != null)
                s.append(column);
            else
				throw new IscBizException(
						String.format(ResManager.loadKDString("节点（%s）没有设置“等待条件”的“条件字段”。", "EventWaitingTrigger_2",
								"isc-iscb-platform-core", new Object[] {}), nodeTitle));
        }
        return s.toString();
    }

    @Override
    public void disable() {
        DynamicObject event = loadEvent();
        // With no record found nothing happens, so disabling a never-enabled node does nothing.
        if (event != null) {
			event = BusinessDataServiceHelper.loadSingle(event.getPkValue(), "isc_sf_waiting_event");
            EventWaitingUtil.detachEvent(event);
            // The record is kept and marked disabled rather than deleted, so a later enable finds
            // and reuses it.
            event.set("enabled", Boolean.FALSE);
            SaveServiceHelper.save(new DynamicObject[]{event});
        }
    }

    private DynamicObject loadEvent() {
        // The record is identified by flow id together with node id.
        QFilter filter = new QFilter("service_flow", "=", flowId).and(new QFilter("node", "=", nodeId));
        DynamicObject event = BusinessDataServiceHelper.loadSingle("isc_sf_waiting_event", "", new QFilter[]{filter});
        return event;
    }
}
