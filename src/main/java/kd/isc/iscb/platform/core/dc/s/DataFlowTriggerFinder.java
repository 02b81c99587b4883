/*
 * Finds data-flow triggers for business events and hands the building of each trigger description
 * to DataFlowHandler. When the iscx_data_flow_trigger entity is not defined in the metadata, no
 * triggers are returned at all.
 */
package kd.isc.iscb.platform.core.dc.s;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowHandler;
import kd.isc.iscb.util.bean.EachTriggerInfo;

public class DataFlowTriggerFinder extends AbstractTriggerFinder {

	private DataFlowHandler dataFlowHandler = new DataFlowHandler();
	private static final String ENTITY_NAME = "iscx_data_flow_trigger";

	protected DataFlowTriggerFinder(long dbLinkId) {
		super(dbLinkId);
	}

	@Override
	protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
		// Both the link id and the trigger id are passed on, and the handler builds the whole
		// description.
		return dataFlowHandler.findEventTriggerInfo(dbLinkId, justId.getLong("id"));
	}

	@Override
	protected DynamicObject[] getTriggerIds(long dbLinkId) {
		if (metaDataExsited()) {
			// The query filters only by event type, not by dbLinkId; the link id reaches the
			// handler later through makeEventTriggerInfo.
			return BusinessDataServiceHelper.load(ENTITY_NAME, "id", new QFilter[] { new QFilter("event_type", "=", "EventModel.BizEvent")});
		}
		return new DynamicObject[0];
	}

	private boolean metaDataExsited() {
		try {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
			return dataEntityType != null;
		} catch (Throwable e) {
			return false;
		}
	}
}
