/*
 * Builds event-trigger descriptions for API tasks started by events on one database link.
 * getTriggerIds selects the ids of enabled isc_call_api_by_evt records whose metadata schema
 * belongs to a group on that link. makeEventTriggerInfo then loads each full record and its
 * metadata schema, validates the events against the required fields, and packs the entity name,
 * trigger id, required fields as JSON and the joined events into an EachTriggerInfo.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class APITriggerFinder extends AbstractTriggerFinder {

	protected APITriggerFinder(long dbLinkId) {
		super(dbLinkId);
	}

	@Override
	protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
		// justId carries only the id field, so the full trigger record is loaded here.
		DynamicObject apiEventTrigger = BusinessDataServiceHelper.loadSingle(justId.getLong("id"), "isc_call_api_by_evt");
		EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(apiEventTrigger.getLong("metaschema_id"), "isc_metadata_schema");
		String entity = meta.getString("full_name");

		long apiEventTriggerId = apiEventTrigger.getLong("id");
		Map<String,Object> requires = ApiEventTriggerUtil.initRequiresMap(apiEventTrigger);
		String eventsStr = D.s(apiEventTrigger.get("events"));
		// A null events value yields no events instead of failing; "save,audit" gives
		// ["save","audit"].
		String[] events = eventsStr == null ? new String[0]:eventsStr.split(",");
		// Events and required fields are validated here; the label, number and name identify the
		// task in any error message.
		EventBindingUtil.checkParams(events, requires, ResManager.loadKDString("API任务（事件触发）","APITriggerFinder_0", "isc-iscb-platform-core",
					new Object[0]), apiEventTrigger.getString("number"), apiEventTrigger.getString("name"));
		eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.APITrigger);
		eachTriggerInfo.setEntity(entity);
		eachTriggerInfo.setTriggerId(apiEventTriggerId);
		eachTriggerInfo.setRequires(Json.toString(requires));
		eachTriggerInfo.setEvents(StringUtil.join(events));
		return eachTriggerInfo;
	}

	@Override
	protected DynamicObject[] getTriggerIds(long dbLinkId) {
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and("metaschema.group.dblink", "=", dbLinkId);
		// Only the id field is loaded, ordered by id.
		DynamicObject[] justIds = BusinessDataServiceHelper.load("isc_call_api_by_evt", "id", new QFilter[] { qFilter }, "id");
		return justIds;
	}

}
