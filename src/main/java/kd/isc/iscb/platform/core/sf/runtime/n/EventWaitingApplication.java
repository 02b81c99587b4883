/*
 * Registers what a service flow node waits for. The node's script yields signal values, and each
 * value set becomes a saved isc_sf_waiting_signal record keyed by a JSON identifier and a hash of
 * flow, node and identifier. The identifiers are kept on the execution under signal_identifier,
 * where EventWaitingCallback ticks them off as data arrives. After saving, the hash codes are
 * looked up in t_isc_sf_waiting_data. For each row found (data already pushed through
 * EventWaitingUtil.signal), an EventWaitingJob in PULL mode is scheduled five seconds ahead.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.EventWaitingJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;

public class EventWaitingApplication implements Application {

	/**
	 * Evaluated on each invoke; it must return a List, either the compared values of one signal or
	 * a single nested list holding one value per signal.
	 */
	private Script signalValues;

	public EventWaitingApplication(Script signalValues) {
		this.signalValues = signalValues;
	}

	@Override
	public void invoke(Execution e) {
		List<?> values = (List<?>) signalValues.eval(e);
		// A result holding exactly one list splits into several signals, so [["A","B"]] gives two
		// signals identified by ["A"] and ["B"]; anything else, such as ["A", 1], is one signal
		// identified by the whole list.
		if (values.size() == 1 && values.get(0) instanceof List) {
			List<DynamicObject> objs = createMultipleSignalObjects(e, (List<?>) values.get(0));
			// The signal rows are saved before any job is looked up or submitted.
			SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
			createSignalJobs(objs);
			// Stored as a mutable ArrayList, since EventWaitingCallback.inject removes each
			// identifier as its data arrives.
			e.setProperty("signal_identifier", getSignalIdentifiers(objs));
		} else {
			DynamicObject obj = createSingleSignalObject(e, values);
			SaveServiceHelper.save(new DynamicObject[] { obj });
			createSignalJob(obj);
			e.setProperty("signal_identifier", getSignalIdentifiers(obj));
		}
	}

	private List<String> getSignalIdentifiers(List<DynamicObject> objs) {
		List<String> ids = new ArrayList<>(objs.size());
		for (DynamicObject obj : objs) {
			ids.add(obj.getString("signal_identifier"));
		}
		return ids;
	}

	/**
	 * Wraps the one identifier in an ArrayList rather than an immutable list, so the callback can
	 * still remove it.
	 */
	private Object getSignalIdentifiers(DynamicObject obj) {
		List<String> ids = new ArrayList<>(1);
		ids.add(obj.getString("signal_identifier"));
		return ids;
	}

	private List<DynamicObject> createMultipleSignalObjects(Execution e, List<?> list) {
		String nodeTitle = e.getDefine().getTitle();
		// An empty nested list would leave nothing to wait for, so it is rejected with the node
		// title in the message.
		if (list.isEmpty()) {
			throw new IscBizException(String
					.format(ResManager.loadKDString("节点（%s）的等待值是列表，但列表是空的。", "EventWaitingApplication_2", "isc-iscb-platform-core"), nodeTitle));
		}

		String node_id = e.getDefine().getId();
		List<DynamicObject> objs = new ArrayList<>(list.size());
		long service_flow = ServiceFlowParser.getServiceFlowId(e.getDefine().getFlow());
		for (Object value : list) {
			// Each element is wrapped as a one-item list, so its identifier has the same JSON
			// shape as pushed data built from a single signal field.
			List<Object> values = Collections.singletonList(value);
			String signal_identifier = EventWaitingUtil.calcSignalIdentifier(values, nodeTitle);
			int hashCode = EventWaitingUtil.calcSignalHash(service_flow, node_id, signal_identifier);
			objs.add(prepareSignalObject(e, node_id, signal_identifier, service_flow, hashCode));
		}
		return objs;
	}

	private DynamicObject createSingleSignalObject(Execution e, List<?> values) {
		String node_id = e.getDefine().getId();
		String nodeTitle = e.getDefine().getTitle();
		String signal_identifier = EventWaitingUtil.calcSignalIdentifier(values, nodeTitle);
		long service_flow = ServiceFlowParser.getServiceFlowId(e.getDefine().getFlow());
		int hashCode = EventWaitingUtil.calcSignalHash(service_flow, node_id, signal_identifier);
		DynamicObject obj = prepareSignalObject(e, node_id, signal_identifier, service_flow, hashCode);
		return obj;
	}

	private void createSignalJob(DynamicObject obj) {
		// Checks whether any pushed data row already carries this hash code.
		String sql = "SELECT fid FROM t_isc_sf_waiting_data WHERE fhash_code=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			int hashCode = obj.getInt("hash_code");
			if (DbUtil.executeRow(cn, sql, Collections.singletonList(hashCode), Collections.singletonList(Types.INTEGER)) != null) {
				Timestamp scheduledTime = new Timestamp(System.currentTimeMillis() + 5000);
				JobEngine.submit(new EventWaitingJob(hashCode, "PULL:" + hashCode), scheduledTime);
			}
		} finally {
			DbUtil.close(cn);
		}
	}

	private void createSignalJobs(List<DynamicObject> objs) {
		// The leading 0 lets every placeholder be appended with a preceding comma, so two signals
		// give "IN( 0, ?, ? )".
		StringBuilder sql = new StringBuilder("SELECT fhash_code FROM t_isc_sf_waiting_data WHERE fhash_code IN( 0");
		ArrayList<Object> params = new ArrayList<>(objs.size());
		ArrayList<Integer> types = new ArrayList<>(objs.size());
		for (DynamicObject obj : objs) {
			sql.append(", ?");
			params.add(obj.getInt("hash_code"));
			types.add(Types.INTEGER);
		}
		sql.append(" )");

		Connection cn = TX.getConnection("ISCB", false);
		try {
			// Submits one job per matching data row; with no DISTINCT, a hash found in several
			// rows yields several jobs.
			for (DataRow row : DbUtil.executeList(cn, sql.toString(), params, types)) {
				Timestamp scheduledTime = new Timestamp(System.currentTimeMillis() + 5000);
				int hashCode = D.i(row.get("fhash_code"));
				JobEngine.submit(new EventWaitingJob(hashCode, "PULL:" + hashCode), scheduledTime);
			}
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Builds an unsaved waiting-signal record in state W that links the hash to the process
	 * instance, node and activity. The id is generated here, so callers save it directly.
	 */
	private DynamicObject prepareSignalObject(Execution e, String node_id, String signal_identifier, long service_flow, int hashCode) {
		DynamicObject proc = ProcessRuntime.getProcessObj(e.getRuntime());
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("isc_sf_waiting_signal");
		obj.set("id", IDService.get().genLongId());
		obj.set("service_flow", service_flow);
		obj.set("sp_number", proc.getString("number"));
		obj.set("sp", proc.getLong("id"));
		obj.set("node_title", e.getDefine().getTitle());
		obj.set("node", node_id);
		obj.set("activity", e.getId());
		obj.set("signal_identifier", signal_identifier);
		obj.set("hash_code", hashCode);
		obj.set("state", "W");
		obj.set("created_time", new Timestamp(System.currentTimeMillis()));
		return obj;
	}

	/**
	 * Nothing is resolved at compile time; the script is evaluated on each invoke.
	 */
	@Override
	public void compile(VariableScope scope) {

	}
}
