/*
 * Maintains hub event bindings and writes event logs when bound resources fire. attachEvents and
 * detachEvents rewrite the binding rows, clear the local HubEventBindingCache, and broadcast
 * resetCacheFromMQ with the current account and tenant so other nodes reload too. Each save method
 * first finds the bound EventRequests. If there are none, it stops; otherwise it hands the data to
 * a type-specific builder whose saveLog persists the log. The user-defined case throws instead of
 * returning silently.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.builder.DcEventLogBuilder;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.builder.DsEventLogBuilder;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.builder.SfEventLogBuilder;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.builder.UserDefinedEventLogBuilder;
import kd.isc.iscb.platform.core.dc.e.DataCopyEvent;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public class EventUtil {

	public static void attachEvents(EventBindingUtil.TriggerType triggerType, long triggerId, String entity, String[] events, Map<String, Object> requires) {
		// The binding id is derived from trigger type, trigger id and entity, so deleting first
		// lets a re-attach replace the old row rather than collide with it.
		HubEventBindingUtil.deleteEventBindingInfo(triggerType, triggerId, entity);
		HubEventBindingUtil.saveEventBindingInfo(triggerType, triggerId, entity, events, requires);
        // The cache is reset only after the database write, so a reload sees the new bindings.
        HubEventBindingCache.resetCache();
        BroadcastService.broadcastMessageWithApp("iscb", HubEventBindingCache.class.getName(), "resetCacheFromMQ", new String[]{RequestContext.get().getAccountId(), RequestContext.get().getTenantId()});
	}

	public static void detachEvents(EventBindingUtil.TriggerType triggerType, long triggerId, String entity) {
		HubEventBindingUtil.deleteEventBindingInfo(triggerType, triggerId, entity);
        HubEventBindingCache.resetCache();
        BroadcastService.broadcastMessageWithApp("iscb", HubEventBindingCache.class.getName(), "resetCacheFromMQ", new String[]{RequestContext.get().getAccountId(), RequestContext.get().getTenantId()});
	}

	public static void saveDcTriggerEventLog(DataCopyEvent.Type type, DataCopyParam param, Map<String, Object> src, Map<String, Object> tar, Throwable error) {
		// Data-copy requests come from the DataCopyParam itself, not from HubEventBindingCache.
		List<EventRequest> requestList = param.getIscEvenRequests(type);
		if (requestList == null || requestList.isEmpty()) return;
		//组合 DcEventLogData
		DynamicObject trigger = param.getTrigger();
		// The log is keyed by the trigger's number and primary key; the event type name becomes
		// the action.
		DcEventLogBuilder builder = new DcEventLogBuilder(trigger.getString("number"), D.l(trigger.getPkValue()), type.name(), param, requestList);
		builder.srcData(src).tarData(tar).error(error).saveLog();
	}

	public static void saveServiceFlowEventLog(String action, long flowDefId, FlowRuntime runtime) {
		// Lookup is by resource type, flow definition id and action, so only schemes bound to this
		// exact action are logged.
		List<EventRequest> requestList = HubEventBindingCache.find(ResourceType.isc_service_flow.name(), flowDefId, action);
		if (requestList == null || requestList.isEmpty()) return;
		//获取方案编码
		DynamicObject flowDef = ServiceFlow.get(flowDefId);
		String flowDefNumber = flowDef.getString("number");
		//组合 SfEventLogData
		new SfEventLogBuilder(flowDefNumber, flowDefId, action, runtime, requestList).saveLog();
	}

	public static void saveDsTriggerEventLog(String action, DynamicObject connectionCfg, Throwable error) {
		// This cheap cache check skips the database query below when nothing listens on data
		// sources at all.
		if(!HubEventBindingCache.needListen(ResourceType.isc_data_source.name())) return;

		long connId = D.l(connectionCfg.getPkValue());
		QFilter qFilter = new QFilter("dblink", "=", connId);
		// One connection config can back several data sources linked through dblink, and each one
		// gets its own log.
		DynamicObject[] dataSourceIds = BusinessDataServiceHelper.load(ResourceType.isc_data_source.name(), "id", new QFilter[]{qFilter});
		for (DynamicObject dataSourceId : dataSourceIds) {
			long dsId = dataSourceId.getLong("id");
			//获取监听项目
			List<EventRequest> requestList = HubEventBindingCache.find(ResourceType.isc_data_source.name(), dsId, action);
			// The loop uses continue rather than return, so data sources further in the list are
			// still logged.
			if (requestList == null || requestList.isEmpty()) continue;

			//获取数据源信息
			DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(dsId), ResourceType.isc_data_source.name());

			//组合 DsEventLogData
			DsEventLogBuilder builder = new DsEventLogBuilder(dataSource, connectionCfg, action, requestList, error);
			builder.saveLog();
		}
	}

	/**
	 * Returns whatever UserDefinedEventLogBuilder.saveLog returns for the matched requests.
	 */
	public static List<Long> saveUserDefinedEventLog(DynamicObject userDefinedEvent, String action, Map<String, Object> params) {
		if(userDefinedEvent == null){
            throw new IscBizException(ResManager.loadKDString("自定义事件对象不允许为空", "EventUtil_0", "isc-iscb-platform-core"));
        }
        long evtSchemaId = userDefinedEvent.getLong("id");
		//获取监听项目
		List<EventRequest> requestList = HubEventBindingCache.find(userDefinedEvent.getDataEntityType().getName(), evtSchemaId, action);
		// Unlike the other save methods, a missing binding is an error here, so the caller learns
		// the event was discarded.
		if (requestList == null || requestList.isEmpty())
		    throw new IscBizException(String.format(ResManager.loadKDString("编码为【%1$s】的自定义事件根据操作【%2$s】找不到需要触发的方案，此次调用将被丢弃", "EventUtil_4", "isc-iscb-platform-core"), userDefinedEvent.getString("number"), action));

		//组合 UserDefinedEventLogData
        return new UserDefinedEventLogBuilder(userDefinedEvent, action, requestList, params).saveLog();
	}
}
