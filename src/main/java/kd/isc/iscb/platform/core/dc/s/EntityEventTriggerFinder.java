/*
 * Builds event-trigger descriptions for bill data publishing listeners on one database link.
 * getTriggerIds selects the ids of enabled isc_mq_bill_data_pub records in groups on that link.
 * makeEventTriggerInfo loads each listener and its metadata schema, then derives the required
 * fields from the schema's primary keys plus the listener's own fields. It validates these against
 * the events and packs entity, trigger id, type, required fields as JSON and the joined events
 * into an EachTriggerInfo.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class EntityEventTriggerFinder extends AbstractTriggerFinder {

	protected EntityEventTriggerFinder(long dbLinkId) {
		super(dbLinkId);
	}

	@Override
	protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
		DynamicObject listener = BusinessDataServiceHelper.loadSingle(justId.getLong("id"), "isc_mq_bill_data_pub");
		EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(listener.getLong("meta_data_id"), "isc_metadata_schema");
		String eventsStr = D.s(listener.get("events"));
		// A null events value gives an empty array, so checkParams sees no events rather than
		// failing.
		String[] events = eventsStr == null ? new String[0]:eventsStr.split(",");
		Map<String, Object> requires = prepareRequires(listener, meta);
		EventBindingUtil.checkParams(events, requires, ResManager.loadKDString("单据消息发布","EntityEventTriggerFinder_0", "isc-iscb-platform-core",
				new Object[0]),listener.getString("number"), listener.getString("name"));
		String entity = meta.getString("full_name");
		long entityEventTriggerId = listener.getLong("id");
		eachTriggerInfo.setEntity(entity);
		eachTriggerInfo.setTriggerId(entityEventTriggerId);
		eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.EntityEventTrigger);
		eachTriggerInfo.setRequires(Json.toString(requires));
		eachTriggerInfo.setEvents(StringUtil.join(events));
		return eachTriggerInfo;

	}

	@Override
	protected DynamicObject[] getTriggerIds(long dbLinkId) {
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and("group.dblink", "=", dbLinkId);
		DynamicObject[] justIds = BusinessDataServiceHelper.load("isc_mq_bill_data_pub", "id", new QFilter[] { qFilter }, "id");
		return justIds;
	}

	/**
	 * Maps each required field name to 1. Primary-key properties are always included, so the key
	 * is required even when the listener lists no fields. A name listed twice just overwrites the
	 * same entry.
	 */
	private static Map<String, Object> prepareRequires(DynamicObject listener, DynamicObject meta) {
		Map<String, Object> requires = new HashMap<String, Object>();
		for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
			if (D.x(prop.get("is_primary_key"))) {
				requires.put(prop.getString("prop_name"), 1);
			}
		}
		for (DynamicObject fieldEntry : listener.getDynamicObjectCollection("fields")) {
			String field = D.s(fieldEntry.getString("field"));
			if (field != null) {
				// A plain name like "billno" is stored as is. A dotted name like "entry.qty" is
				// split into ["entry","qty"] and handed to SQLUtil to be recorded as an entry
				// property.
				if (field.indexOf('.') < 0) {
					requires.put(field, 1);
				} else {
					SQLUtil.addEntryProperty(requires, field.split("\\."));
				}
			}
		}
		return requires;
	}
}
