/*
 * Matches stored event data with waiting signals for one hash code and wakes the matching process
 * instances. run takes a distributed lock on the hash code, loads rows in state W or F from the
 * waiting-data and waiting-signal tables, and pairs them by flow id, node id and signal
 * identifier. For each pair it submits a ProcessSignalJob when the process is still open and then
 * deletes both rows. When the process is closed, both rows are marked N with its state; when an
 * error occurs, both are marked F. If the lock isn't acquired within 30 s, the job resubmits
 * itself for one minute later.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

public class EventWaitingJob implements Job {

	private static final Log LOG = LogFactory.getLog(EventWaitingJob.class);
	/**
	 * Shared factory returned by getFactory; the job's param is its hash code as text.
	 */
	public static final JobFactory FACTORY = new EventWaitingJobFactory();

	/**
	 * Selects the rows to process and also forms the lock key and the job param.
	 */
	private int hash_code;
	private String title;

	public EventWaitingJob(int hash_code, String title) {
		this.hash_code = hash_code;
		this.title = title;
	}

	@Override
	public String getParam() {
		return String.valueOf(hash_code);
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// One lock per hash code: runs for the same hash code are serialised, while different hash
		// codes proceed independently. Try-with-resources releases the lock.
		try (DLock lock = DLock.create("/isc/sf/event/" + hash_code).fastMode()) {
			if (lock.tryLock(30000)) {
				Map<Triple<Long, String, String>, DataRow> dataMap = new HashMap<Triple<Long, String, String>, DataRow>(4);
				List<DataRow> signalList = new ArrayList<DataRow>(4);
				loadData(dataMap, signalList);
				createSignalJobs(dataMap, signalList);
			} else {
				LOG.warn("等待分布式锁超时:" + hash_code);
				Timestamp scheduledTime = new Timestamp(System.currentTimeMillis() + 60 * 1000);
				// Each failed lock attempt schedules another retry, titled with a RETRY: prefix.
				JobEngine.submit(new EventWaitingJob(hash_code, "RETRY:" + hash_code), scheduledTime);
			}
		}
	}

	private void loadData(Map<Triple<Long, String, String>, DataRow> dataMap, List<DataRow> signalList) {
		boolean connected = true;
		// The loading connection is closed before any job is created; each status update later
		// opens its own connection.
		Connection cn = TX.getConnection("ISCB", connected);
		try {
			loadEventData(cn, dataMap);
			loadSignalList(cn, signalList);
		} finally {
			DbUtil.close(cn, connected);
		}
	}

	/**
	 * Signals without matching data stay in place for a later run.
	 */
	private void createSignalJobs(Map<Triple<Long, String, String>, DataRow> dataMap, List<DataRow> signalList) {
		for (DataRow signalRow : signalList) {
			Long flowId = D.l(signalRow.get("fservice_flow_id"));
			String nodeId = D.s(signalRow.get("fnode_id"));
			String identifier = D.s(signalRow.get("fsignal_identifier"));
			DataRow dataRow = dataMap.get(new Triple<Long, String, String>(flowId, nodeId, identifier));
			if (dataRow != null) {
				createSignalJob(signalRow, dataRow);
			}
		}
	}

	private void createSignalJob(DataRow signalRow, DataRow dataRow) {
		try {
			long procInstId = D.l(signalRow.get("fservice_process_id"));

			FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
			if (runtime.isClosed()) {
				setIgnored(signalRow, dataRow, runtime.getState());
				return;
			}
			createSignalJob(procInstId, signalRow, dataRow, runtime.getFlow());
			setSuccess(signalRow, dataRow);
		} catch (Throwable err) {
			setFailed(signalRow, dataRow, err);
			throw err;
		}
	}

	private void setFailed(DataRow signalRow, DataRow dataRow, Throwable err) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			// fstack_trace gets the literal 'error', and the full error text goes into
			// fstack_trace_tag.
			String sql = "UPDATE t_isc_sf_waiting_signal SET fstate='F', "//
					+ "fstack_trace='error', fstack_trace_tag=?, fmodified_time=? " //
					+ "WHERE fid=?";
			DbUtil.executeUpdate(cn, sql, Arrays.asList(StringUtil.toString(err), now, D.l(signalRow.get("fid"))),
					Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
			sql = "UPDATE t_isc_sf_waiting_data SET fstate='F', "//
					+ "fdata=?, fmodified_time=? " //
					+ "WHERE fid=?";
			// The data row's fdata is replaced by a pointer to the signal with the same hash code;
			// the payload read from fdata_tag is left unchanged.
			DbUtil.executeUpdate(cn, sql,
					Arrays.asList(
							ResManager.loadKDString("失败原因参考相同哈希码的服务流程等待信号", "EventWaitingJob_1",
									"isc-iscb-platform-core"),
							now, D.l(dataRow.get("fid"))),
					Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private void createSignalJob(long procInstId, DataRow signalRow, DataRow dataRow, Flow flow) {
		// The job is given the waiting activity id, the signal identifier and the data parsed from
		// the JSON in fdata_tag, along with the flow's mutex from ServiceFlowParser; its title
		// shows the process number.
		String activityId = D.s(signalRow.get("factivity_id"));
		String number = D.s(signalRow.get("fservice_process_number"));
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("signal_identifier", D.s(signalRow.get("fsignal_identifier")));
		params.put("data", Json.toObject(D.s(dataRow.get("fdata_tag"))));
		Job job = new ProcessSignalJob(procInstId, String.format(ResManager.loadKDString("唤醒流程：%s", "EventWaitingJob_4",
				"isc-iscb-platform-core"), number), activityId, params, ServiceFlowParser.getMutex(flow));
		JobEngine.submit(job);
	}

	private void setSuccess(DataRow signalRow, DataRow dataRow) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			{
				String sql = "DELETE FROM t_isc_sf_waiting_signal WHERE fid=?";
				DbUtil.executeUpdate(cn, sql, Collections.singletonList(D.l(signalRow.get("fid"))),
						Collections.singletonList(Types.BIGINT));
			}
			{
				String sql = "DELETE FROM t_isc_sf_waiting_data WHERE fid=?";
				DbUtil.executeUpdate(cn, sql, Collections.singletonList(D.l(dataRow.get("fid"))),
						Collections.singletonList(Types.BIGINT));
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private void setIgnored(DataRow signalRow, DataRow dataRow, FlowRuntime.State state) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// The process's closing state goes into both rows so the reason stays visible.
			String message = String.format(
					ResManager.loadKDString("流程已结束，状态：%s", "EventWaitingJob_5", "isc-iscb-platform-core"), state);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			{
				String sql = "UPDATE t_isc_sf_waiting_signal SET fstate='N', "//
						+ "fstack_trace=?, fmodified_time=? " //
						+ "WHERE fid=?";
				DbUtil.executeUpdate(cn, sql, Arrays.asList(message, now, D.l(signalRow.get("fid"))),
						Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
			}
			{
				String sql = "UPDATE t_isc_sf_waiting_data SET fstate='N', "//
						+ "fdata=?, fmodified_time=? " //
						+ "WHERE fid=?";
				DbUtil.executeUpdate(cn, sql, Arrays.asList(message, now, D.l(dataRow.get("fid"))),
						Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT));
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Rows in state F are included so failed pairs are retried.
	 */
	private void loadSignalList(Connection cn, List<DataRow> signalList) {
		String sql = "SELECT fid,fservice_flow_id,fservice_process_id,fnode_id,"//
				+ "factivity_id,fsignal_identifier,fservice_process_number " //
				+ " FROM t_isc_sf_waiting_signal " //
				+ "WHERE fstate in('W','F') AND fhash_code=?";
		List<DataRow> list = DbUtil.executeList(cn, sql, Collections.singletonList(hash_code),
				Collections.singletonList(Types.INTEGER));
		signalList.addAll(list);
	}

	private void loadEventData(Connection cn, Map<Triple<Long, String, String>, DataRow> dataMap) {
		String sql = "SELECT fid,fservice_flow_id,fnode_id,fsignal_identifier," //
				+ "fdata_tag "//
				+ " FROM t_isc_sf_waiting_data " //
				+ "WHERE fstate in('W','F') AND fhash_code=? ORDER BY fcreated_time";
		List<DataRow> list = DbUtil.executeList(cn, sql, Collections.singletonList(hash_code),
				Collections.singletonList(Types.INTEGER));
		for (DataRow row : list) {
			Long flowId = D.l(row.get("fservice_flow_id"));
			String nodeId = D.s(row.get("fnode_id"));
			String identifier = D.s(row.get("fsignal_identifier"));
			dataMap.put(new Triple<Long, String, String>(flowId, nodeId, identifier), row);
		}
	}

}
