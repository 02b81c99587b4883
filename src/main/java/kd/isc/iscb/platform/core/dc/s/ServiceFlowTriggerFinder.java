/*
 * Turns enabled, event-started service flows into trigger entries for one database link.
 * getTriggerIds loads the id of each enabled flow in EVENT init mode. makeEventTriggerInfo builds
 * an entry from a flow's released version, whose event starter gives the entity schema, the bill
 * events and the selector fields. Only flows whose schema's data source sits on this finder's link
 * yield an entry, and the rest give null. The selector fields become a nested requires map, which
 * is serialised to JSON on the entry.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class ServiceFlowTriggerFinder extends AbstractTriggerFinder{
    protected ServiceFlowTriggerFinder(long dbLinkId) {
        super(dbLinkId);
    }

    @Override
    protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
        // Returns null when no released version is found (id not positive), so a flow without a
        // release produces no trigger.
        long flowDefId = justId.getLong("id");
        long releasedFlowId = ServiceFlowParser.findReleasedFlowId(flowDefId);
        if (releasedFlowId > 0L) {
            Flow releaseFlow = ServiceFlowParser.getFlow(releasedFlowId);
            // The starter is cast to an event starter, and its node info supplies data_schema,
            // bill_events and selector_entry.
            EventStarterParser.EventStarter eventStarter = (EventStarterParser.EventStarter)ServiceFlowParser.getStarter(releaseFlow);
            Map<String, Object> nodeInfo = eventStarter.getNodeInfo();
            DynamicObject meta = MetaDataSchema.get(D.l(nodeInfo.get("data_schema")));
            String billEvents = D.s(eventStarter.getNodeInfo().get("bill_events"));
            // A missing bill_events value gives an empty array rather than null, while a value
            // such as save,audit gives two events.
            String[] events = billEvents == null ? new String[0] : billEvents.split(",");
            String entity = meta.getString("full_name");
            long dataSourceId = meta.getLong("group_id");
            // The link is reached through the schema's group_id, which is used as a data source
            // id.
            long dbLink = DataSource.get(dataSourceId).getDbLink();
            // Flows bound to another link fall through to the null return at the end.
            if (dbLink == this.dbLinkId) {
                EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
                eachTriggerInfo.setEvents(StringUtil.join(events));
                eachTriggerInfo.setEntity(entity);

                List<Map<String, Object>> selectorEntry = (List)nodeInfo.get("selector_entry");
                DynamicObject serviceFlow = BusinessDataServiceHelper.loadSingle(Long.valueOf(flowDefId), "isc_service_flow");
                // The events and required fields are passed to EventBindingUtil.checkParams with a
                // localized service-flow label and the flow's number and name before the entry's
                // requires and id are set.
                EventBindingUtil.checkParams(events, initRequiresMap(selectorEntry),
                        ResManager.loadKDString("服务流程", "ServiceFlowTriggerFinder_0", "isc-iscb-platform-core", new Object[0]),
                        serviceFlow.getString("number"), serviceFlow.getString("name"));
                eachTriggerInfo.setRequires(Json.toString(initRequiresMap(selectorEntry)));
                eachTriggerInfo.setTriggerId(flowDefId);
                eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.ServiceFlowTrigger);
                return eachTriggerInfo;
            }
        }

        return null;
    }

    @Override
    protected DynamicObject[] getTriggerIds(long dbLinkId) {
        QFilter qFilter = new QFilter("init_mode", "=", "EVENT");
        qFilter.and("enable", "=", "1");
        String select = "id";
        // Loads only the id column, ordered by id; the link match happens per flow in
        // makeEventTriggerInfo.
        DynamicObject[] justIds = BusinessDataServiceHelper.load("isc_service_flow", select, new QFilter[]{qFilter}, "id");
        return justIds;
    }

    /**
     * Builds the required-field map in selector order and skips entries without a field. A plain
     * field such as number maps to 1, while a dotted field such as entry.qty is split into [entry,
     * qty] and handed with the map to SQLUtil.addEntryProperty.
     */
    private Map<String, Object> initRequiresMap(List<Map<String, Object>> selectorEntry) {
        Map<String, Object> requires = new LinkedHashMap<>(selectorEntry.size());
        for (Map<String, Object> selector : selectorEntry) {
            String field = D.s(selector.get("field"));
            if (field == null) {
                continue;
            }
            // 不含 '.' 的字段直接作为顶层属性
            if (field.indexOf(46) < 0) {
                requires.put(field, 1);
                continue;
            }
            String[] path = field.split("\\.");
            SQLUtil.addEntryProperty(requires, path);
        }
        return requires;
    }
}
