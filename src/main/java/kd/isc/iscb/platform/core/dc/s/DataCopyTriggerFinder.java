/*
 * Builds event-trigger descriptions for data copy schemes started by events on one database link.
 * getTriggerIds selects the ids of enabled triggers of type "event" whose copy scheme's data
 * source uses that link. makeEventTriggerInfo loads the trigger, its copy scheme and the scheme's
 * source metadata schema. It then validates the trigger's events against the fields the scheme
 * requires and records the entity, events, required fields as JSON, trigger id and trigger type.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopyTriggerFinder extends AbstractTriggerFinder {

	protected DataCopyTriggerFinder(long dbLinkId) {
		super(dbLinkId);
	}

	@Override
	protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(justId.getLong("id"), "isc_data_copy_trigger");
		EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
		// The entity name comes two hops away, through the copy scheme's source schema.
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"), "isc_metadata_schema");
		// Comma-separated events such as "save,audit" become ["save","audit"].
		String[] events = trigger.getString("events").split(",");
		// Unlike the other finders, the required fields are derived from the copy scheme by
		// SQLUtil rather than from the trigger record.
		Map<String, Object> requiresMap = SQLUtil.prepareRequires(schema);
		EventBindingUtil.checkParams(events, requiresMap, ResManager.loadKDString("启动方案", "DataCopyTriggerFinder_0", "isc-iscb-platform-core", new Object[0]),
		trigger.getString("number"), trigger.getString("name"));
		String requiresStr = Json.toString(requiresMap);
		eachTriggerInfo.setRequires(requiresStr);
		eachTriggerInfo.setEntity(meta.getString("full_name"));
		eachTriggerInfo.setEvents(StringUtil.join(events));
		eachTriggerInfo.setTriggerId(trigger.getLong("id"));
		eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.DataCopyTrigger);
		return eachTriggerInfo;
	}

	@Override
	protected DynamicObject[] getTriggerIds(long dbLinkId) {
		QFilter qFilter = new QFilter("enable", "=", "1");
		// Triggers of any other trigger_type are excluded, even when enabled.
		qFilter.and("trigger_type", "=", "event");
		// The link is reached through the copy scheme's data source.
		qFilter.and("data_copy.data_source.dblink", "=", dbLinkId);
		DynamicObject[] justIds = BusinessDataServiceHelper.load("isc_data_copy_trigger", "id", new QFilter[] { qFilter }, "id");
		return justIds;
	}
}
