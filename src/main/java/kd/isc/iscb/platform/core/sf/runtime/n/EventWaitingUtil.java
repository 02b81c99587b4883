/*
 * Handles the data side of event waiting and the event bindings behind it. signal turns pushed
 * data into isc_sf_waiting_data rows. For each item it computes the same identifier and hash that
 * EventWaitingApplication gives a waiting node, then submits an immediate PUSH EventWaitingJob for
 * each hash that has a waiting signal row. Both sides share calcSignalIdentifier and
 * calcSignalHash, which is why data and waits match. The remaining methods disable, detach, delete
 * and attach the isc_sf_waiting_event registrations that bind a flow's waiting nodes to source
 * events through a connector.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.runtime.EventWaitingJob;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class EventWaitingUtil implements Const {
	/**
	 * regId is an isc_sf_waiting_event id; its signal_fields, split on commas, pick in order the
	 * item values that identify the signal.
	 */
	public static void signal(long regId, Object data) {
		DynamicObject event = BusinessDataServiceHelper.loadSingleFromCache(regId, "isc_sf_waiting_event");
		long service_flow = event.getLong("service_flow_id");
		String node_id = event.getString("node");
		String nodeTitle = event.getString("node_title");
		String[] signal_fields = event.getString("signal_fields").split(",");
		List<Map<String, Object>> list = toList(data);

		// saveSignalData fills this array in the order of list, and createSignalJob then reuses it
		// to query the hashes.
		DynamicObject[] objects = new DynamicObject[list.size()];
		saveSignalData(list, service_flow, node_id, signal_fields, nodeTitle, objects);
		createSignalJob(objects);
	}

	private static void createSignalJob(DynamicObject[] objects) {
		List<Object> params = new ArrayList<>(objects.length);
		List<Integer> types = new ArrayList<>(objects.length);

		String sql = prepareSelectSQL(objects, params, types);
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// DISTINCT gives at most one PUSH job per hash, even when several waiting signals
			// share it.
			for (DataRow row : DbUtil.executeList(cn, sql, params, types)) {
				int hashCode = D.i(row.get("fhash_code"));
				JobEngine.submit(new EventWaitingJob(hashCode, "PUSH:" + hashCode));
			}
		} finally {
			DbUtil.close(cn);
		}
	}

	private static String prepareSelectSQL(DynamicObject[] objects, List<Object> params, List<Integer> types) {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT distinct ").append("fhash_code FROM t_isc_sf_waiting_signal");
		sql.append(" WHERE ").append("fhash_code IN(");
		for (DynamicObject obj : objects) {
			// A comma is added only after an earlier placeholder, so three objects give
			// "IN(?,?,?)".
			if (sql.charAt(sql.length() - 1) == '?') {
				sql.append(',');
			}
			sql.append('?');
			params.add(obj.get("hash_code"));
			types.add(Types.INTEGER);
		}
		sql.append(')');
		return sql.toString();
	}

	private static void saveSignalData(List<Map<String, Object>> list, long service_flow, String node_id, String[] signal_fields, String nodeTitle,
			DynamicObject[] objects) {
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> item = list.get(i);
			// A field missing from the item yields null, which calcSignalIdentifier rejects.
			List<Object> values = getSignalFilterValues(signal_fields, item);
			String signal_identifier = calcSignalIdentifier(values, nodeTitle);
			int hash_code = calcSignalHash(service_flow, node_id, signal_identifier);

			DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_waiting_data");
			obj.set("created_time", new Timestamp(System.currentTimeMillis()));
			obj.set("service_flow_id", service_flow);
			obj.set("node_title", nodeTitle);
			obj.set("node", node_id);
			obj.set("signal_identifier", signal_identifier);
			obj.set("hash_code", hash_code);
			// The pushed item itself is kept as JSON in data_tag, while data holds fixed text.
			obj.set("data", "...");
			obj.set("data_tag", Json.toString(item));
			obj.set("state", "W");
			objects[i] = obj;
		}
		SaveServiceHelper.save(objects);
	}

	private static List<Object> getSignalFilterValues(String[] signal_fields, Map<String, Object> item) {
		List<Object> values = new ArrayList<>(signal_fields.length);
		for (String key : signal_fields) {
			values.add(item.get(key));
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> toList(Object data) {
		List<Map<String, Object>> list;
		// A list is taken as a list of maps without checking its elements; any other value is
		// treated as one map.
		if (data instanceof List<?>) {
			list = (List<Map<String, Object>>) data;
		} else {
			list = Collections.singletonList((Map<String, Object>) data);
		}
		return list;
	}

	/**
	 * Accepts only strings and numbers, failing on null or any other type with the node title in
	 * the message. The identifier is the JSON text of the ordered values, so ["A", 1] and [1, "A"]
	 * differ.
	 */
	static String calcSignalIdentifier(List<?> values, String nodeTitle) {
		for (Object v : values) {
			if (isValid(v) == false) {
				String message = String.format(ResManager.loadKDString("节点（%s）的等待条件“比较值”中包含不合法的数据，要求的比较条件值必须是字符串或数值。",
						"EventWaitingUtil_3", "isc-iscb-platform-core"), nodeTitle);
				throw new IscBizException(message);
			}
		}
		return Json.toString(values, true);
	}

	private static boolean isValid(Object v) {
		if (v == null)
			return false;
		return (v instanceof CharSequence || v instanceof Number);
	}

	/**
	 * Combines flow id, node id and identifier into one 32-bit hash; Math.abs makes it
	 * non-negative except for Integer.MIN_VALUE, which it returns unchanged.
	 */
	static int calcSignalHash(long service_flow, String node_id, String signal_identifier) {
		return Math.abs((int) Hash.mur(service_flow, node_id, signal_identifier));
	}

	/**
	 * Only sets enabled to false and saves all events of the flow in one call; connector bindings
	 * stay until detachEvents runs.
	 */
	public static void disableEvents(long flowId) {
		QFilter filter = new QFilter("service_flow_id", "=", flowId);
		DynamicObject[] events = BusinessDataServiceHelper.load("isc_sf_waiting_event", "id,enabled", new QFilter[] { filter });
		for (DynamicObject e : events) {
			e.set("enabled", false);
		}
		SaveServiceHelper.save(events);
	}

	/**
	 * Only disabled events are detached, so disableEvents must run first for every event of the
	 * flow to be included.
	 */
	public static void detachEvents(long flowId) {
		QFilter filter = new QFilter("service_flow_id", "=", flowId).and(new QFilter("enabled", "=", false));
		DynamicObject[] events = BusinessDataServiceHelper.load("isc_sf_waiting_event", "id,meta_schema,service_flow", new QFilter[] { filter });
		for (DynamicObject event : events) {
			detachEvent(event);
		}
	}

	/**
	 * Like detachEvents, this acts on disabled registrations only.
	 */
	public static void deleteDisabledEvents(long flowId) {
		QFilter filter = new QFilter("service_flow_id", "=", flowId).and(new QFilter("enabled", "=", false));
		DeleteServiceHelper.delete("isc_sf_waiting_event", new QFilter[] { filter });
	}

	public static void attachEvent(DynamicObject event) {
		DynamicObject schema = MetaDataSchema.get(D.l(event.get("meta_schema_id")));
		long dbLink = DataSource.get(schema.getLong("group_id")).getDbLink();
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(event.get("service_flow_id"), "isc_service_flow");
		// The flow's license flag is pushed before connecting and popped in finally, so it is
		// restored even when attaching fails; try-with-resources closes the connection before the
		// pop.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(flow));
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			long id = event.getLong("id");
			String bill_events = event.getString("events");
			@SuppressWarnings("unchecked")
			Map<String, Object> requires = (Map<String, Object>) Json.toObject(event.getString("requires_tag"));
			// events holds comma-separated event names, passed on as an array, together with the
			// map parsed from requires_tag.
			cn.getFactory().attachEvents(cn, iscHub, EventBindingUtil.TriggerType.ServiceFlowEventWaiting, id, schema.getString("full_name"), bill_events.split(","),
					requires);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	public static void detachEvent(DynamicObject event) {
		long schemaId = D.l(event.get("meta_schema_id"));
		DynamicObject schema = MetaDataSchema.get(schemaId);
		long dbLink = DataSource.get(schema.getLong("group_id")).getDbLink();
		DynamicObject flow = BusinessDataServiceHelper.loadSingle(event.get("service_flow_id"), "isc_service_flow");
		// Uses the same license push and pop around the connection as attachEvent.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(flow));
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			long id = event.getLong("id");
			cn.getFactory().detachEvents(cn, iscHub, EventBindingUtil.TriggerType.ServiceFlowEventWaiting, id, schema.getString("full_name"));
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * Collects the fields named in selector_entry in their original order. A plain field maps to
	 * 1, a dotted path such as entry.qty is split and passed to SQLUtil.addEntryProperty, and a
	 * null field is skipped.
	 */
	public static Map<String, Object> initRequiresMap(Map<String, Object> item){
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> selectorEntry = (List<Map<String, Object>>) item.get("selector_entry");
		Map<String, Object> requires = new LinkedHashMap<>(selectorEntry.size());
		for (Map<String, Object> selector : selectorEntry) {
			String field = D.s(selector.get("field"));
			if (field == null)
				continue;
			if (field.indexOf('.') < 0) {
				requires.put(field, 1);
			} else {
				String[] path = field.split("\\.");
				SQLUtil.addEntryProperty(requires, path);
			}
		}
		return requires;
	}
}
