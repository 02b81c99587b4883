/*
 * Manages API triggers fired by data-source events. attachEvents and detachEvents add or remove an
 * APITrigger binding for the entity of the trigger's metadata schema, using that data source's
 * connection, and invoke runs the API configured on a trigger record against supplied data. Both
 * binding methods follow the same chain: trigger record to metadata schema (full_name, group_id),
 * then to data source, then to a connection looked up by dblink_id.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;

public class ApiEventTriggerUtil {
	private static final String API_TRIGGER_META = "isc_call_api_by_evt";

	/**
	 * 挂载触发
	 */
	public static void attachEvents(DynamicObject apiEventTrigger) {
		String s = D.s(apiEventTrigger.get("events"));
		// events holds a comma-separated list, so "a,b" gives two event names. When D.s yields
		// null, an empty array is passed instead.
		String[] events = s == null ? new String[0] : s.split(",");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(Long.valueOf(apiEventTrigger.getLong("metaschema_id")),
				"isc_metadata_schema");
		String entity = meta.getString("full_name");
		long apiEventTriggerId = apiEventTrigger.getLong("id");
		long dataSourceId = meta.getLong("group_id");
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataSourceId), "isc_data_source");
		// The selector fields collected here are passed along with the binding as requires.
		Map<String, Object> requires = initRequiresMap(apiEventTrigger);
		// try-with-resources closes the connection even when getIscHub or attachEvents throws.
		try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());

			cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.APITrigger, apiEventTriggerId, entity,
					events, requires);
		}
	}

	/**
	 * 构建规则元素数据
	 */
	public static Map<String, Object> initRequiresMap(DynamicObject apiEventTrigger) {
		DynamicObjectCollection selectorEntry = apiEventTrigger.getDynamicObjectCollection("selectors");
		// LinkedHashMap keeps the selectors' order, and it is presized to the selector count.
		Map<String, Object> requires = new LinkedHashMap<>(selectorEntry.size());
		for (DynamicObject selector : selectorEntry) {
			String field = D.s(selector.get("field"));
			// Selectors whose field is null are skipped. A plain field such as name maps to 1,
			// while a dotted field such as entry.qty is split into [entry, qty] and passed with
			// the same map to SQLUtil.addEntryProperty.
			if (field != null) {
				if (field.indexOf('.') < 0) {
					requires.put(field, 1);
				} else {
					String[] path = field.split("\\.");

					SQLUtil.addEntryProperty(requires, path);
				}
			}
		}
		return requires;
	}

	/**
	 * 去观察触发
	 */
	public static void detachEvents(DynamicObject apiEventTrigger) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(Long.valueOf(apiEventTrigger.getLong("metaschema_id")),
				"isc_metadata_schema");
		String entity = meta.getString("full_name");
		long dataSourceId = meta.getLong("group_id");
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(Long.valueOf(dataSourceId), "isc_data_source");
		long apiEventTriggerId = apiEventTrigger.getLong("id");
		try (ConnectionWrapper cn = ConnectionManager.getConnection((Long) dataSource.get("dblink_id"))) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());

			// Removing a binding needs only the trigger id and the entity; no events or requires
			// are sent.
			cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.APITrigger, apiEventTriggerId, entity);
		}
	}

	/**
	 * 执行
	 */
	public static Object invoke(long apiTriggerId, Object data) {
		// The record supplies api_type, api_id, caller_id and the formatting script that ApiInfo
		// uses to run the call.
		DynamicObject apiByEvt = BusinessDataServiceHelper.loadSingle(Long.valueOf(apiTriggerId), "isc_call_api_by_evt");
		ApiInfo apiInfo = getApiInfo(apiByEvt);

		return apiInfo.invoke(data);
	}

	private static ApiInfo getApiInfo(DynamicObject apiByEvt) {
		String apiType = apiByEvt.getString("api_type");
		long apiId = apiByEvt.getLong("api_id");
		long callerId = apiByEvt.getLong("caller_id");

		String scriptStr = D.s(apiByEvt.get("format_script_tag"));
		// format_script_tag takes precedence; format_script is read only when D.s gives null for
		// the tag.
		if (scriptStr == null) {
			scriptStr = D.s(apiByEvt.get("format_script"));
		}

		return new ApiInfo(apiType, apiId, callerId, scriptStr);
	}

	private static List<Map<String, Object>> dataAsList(Object data) {
		List<Map<String, Object>> dataList;
		if ((data instanceof Map)) {
			dataList = new ArrayList<>(1);
			dataList.add((Map) data);
		} else {
			if (!(data instanceof List)) {
				throw new IllegalArgumentException(String.format(
						ResManager.loadKDString("数据格式不符合要求。data = %s", "ApiEventTriggerUtil_1",
								"isc-iscb-platform-core", new Object[0]),
						new Object[] { data }));
			}
			dataList = (List) data;
		}
		return dataList;
	}
}
