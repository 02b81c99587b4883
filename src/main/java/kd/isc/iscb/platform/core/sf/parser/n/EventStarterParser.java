/*
 * Builds and registers an event-based starter for a service flow. parse checks that an assignment
 * variable is named and declared on the flow, that bill events are selected, and that the data
 * schema resolves to a meta schema resource. It then installs an EventStarter on the flow builder.
 * EventStarter keeps the flow id, the raw node map, whether the target variable is a collection,
 * and the schema object. Its enable and disable open a connection to the schema's data source and
 * attach or detach the flow's trigger for the schema's entity, with the flow's license state
 * pushed before connecting and popped in finally.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

public class EventStarterParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		long flowDefId = ServiceFlowParser.getServiceFlowId(node.getFlowBuilder());
		
		String varName = D.s(item.get("variables_value"));
		if (varName == null)
			throw new IscBizException(String.format(ResManager.loadKDString("请选择事件启动节点[%s]中的赋值变量", "EventStarterParser_8",
					"isc-iscb-platform-core", new Object[] {}), node.getTitle()));
		
		VariableBuilder variableBuilder = node.getFlowBuilder().getVariable(varName);
		if(variableBuilder == null)
			throw new IscBizException(String.format(ResManager.loadKDString("事件启动节点[%1$s]中的赋值变量[%2$s]不存在", "EventStarterParser_9",
					"isc-iscb-platform-core", new Object[] {}), node.getTitle(),  varName));
		
		String s = D.s(item.get("bill_events"));
		// A value shorter than three characters counts as no selection; EventWaitingParser uses
		// the same threshold.
		if (s == null || s.length() < 3)
			throw new IscBizException(String.format(ResManager.loadKDString("事件启动节点[%s]没有选择事件！", "EventStarterParser_10",
					"isc-iscb-platform-core", new Object[] {}), node.getTitle()));
		
		Resource resource = ServiceFlowParser.getResource(node.getFlowBuilder(), D.s(item.get("data_schema")), node.getTitle());
		// When the resource is not a meta schema, Assert.isTrue fails with the formatted message
		// and no starter is built.
		Assert.isTrue(resource instanceof MetaSchemaResource, String.format(ResManager.loadKDString("节点（%s）引用的资源不是集成对象！","EventStarterParser_11",
				"isc-iscb-platform-core", new Object[0]), node.getTitle()));
		// A collection-typed variable marks the starter as array-valued, which isVarArray exposes.
		boolean isVarArray = variableBuilder.getDataType() instanceof CollectionDataType;
		ServiceFlowParser.setStarter(node.getFlowBuilder(), new EventStarter(flowDefId, item, isVarArray, resource.getDynamicObject()));
	}
	
	/**
	 * FlowStarter tied to one flow definition that binds or unbinds entity events on the schema's
	 * data source.
	 */
	public static class EventStarter implements FlowStarter{
		private long flowDefId;
		private Map<String, Object> item;
		private boolean isArray;
		private DynamicObject meta;
		public EventStarter(long flowDefId, Map<String, Object> item, boolean isVarArray, DynamicObject meta) {
			this.flowDefId = flowDefId;
			this.item = item;
			this.isArray = isVarArray;
			this.meta = meta;
		}
		@Override
		public Type getType() {
			return Type.EVENT;
		}
		public DynamicObject getMeta() {
			return meta;
		}
		public Map<String, Object> getNodeInfo() {
			// Callers get a read-only view, but the underlying map is the same one passed in at
			// construction.
			return Collections.unmodifiableMap(item);
		}
		public String getVarName() {
			return D.s(item.get("variables_value"));
		}
		public boolean isVarArray() {
			return isArray;
		}
		@Override
		public void enable() {
			String s = D.s(item.get("bill_events"));
			// The event string is split on commas; e.g. "save,audit" yields two event names.
			String[] events = (s == null) ? new String[0] :s.split(",");
			String entity = meta.getString("full_name");
			// The schema's group_id is used as the data source id, which is resolved to the
			// database link for the connection.
			long dataSourceId = meta.getLong("group_id");
			long dbLink = DataSource.get(dataSourceId).getDbLink();
			// The license flag is pushed before the connection opens and popped in finally, so it
			// is removed even when connecting or attaching fails.
			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowDefId));
			try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
				String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
				Map<String,Object> requires=EventWaitingUtil.initRequiresMap(item);
				// Events are registered under the service-flow trigger type, keyed by flow id and
				// entity, together with the requirement map built from the node settings.
				cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.ServiceFlowTrigger, flowDefId, entity, events, requires);
			} finally {
				ConnectionManager.popResLicense();
			}
		}
		@Override
		public void disable() {
			String entity = meta.getString("full_name");
			long dataSourceId = meta.getLong("group_id");
			long dbLink = DataSource.get(dataSourceId).getDbLink();
			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", flowDefId));
			try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
				String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
				// Detaching needs only the flow id and entity, so the event list and requirements
				// are not rebuilt.
				cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.ServiceFlowTrigger, flowDefId, entity);
			} finally {
				ConnectionManager.popResLicense();
			}
		}
	}

}
