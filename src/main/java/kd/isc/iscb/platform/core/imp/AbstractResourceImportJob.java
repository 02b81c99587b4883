/*
 * Base job that imports the parsed resources of one import record, keyed by the job id, while the
 * CacheableObjectSaveOp importing switch is held on. It loads the resource rows from two tables,
 * then walks them in order. Entries already marked SUCCESS, OMITTED or FAILED are only counted;
 * the rest are marked omitted, or loaded and imported one at a time, and each result is written
 * back to its row. Atomic counters feed the summary and progress methods during the run, and the
 * final counts are stored and uploaded.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.cache.CacheableObjectSaveOp;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;

public abstract class AbstractResourceImportJob extends AbstractFileResourceJob {

	public AbstractResourceImportJob(long id, String title) {
		super(id, title);
	}

	@Override
	public abstract JobFactory getFactory();

	@Override
	public String refreshProgress() {
		return getJobSummary();
	}

	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		// The omitted and failed parts are appended only when their count is above zero; for
		// example, total 10, success 7, failed 3 gives the total and success text plus the failure
		// part.
		sb.append(
				String.format(ResManager.loadKDString("总数：%1$s；成功：%2$s", "AbstractResourceImportJob_0", "isc-iscb-platform-core", new Object[0]), total, success));
		if (omitted.get() > 0) {
			sb.append('；');
			sb.append(String.format(ResManager.loadKDString("忽略：%1$s", "AbstractResourceImportJob_2", "isc-iscb-platform-core", new Object[0]), omitted));
		}
		if (failed.get() > 0) {
			sb.append('；');
			sb.append(String.format(ResManager.loadKDString("失败：%s，请选择失败状态的资源查看详情。", "AbstractResourceImportJob_4", "isc-iscb-platform-core", new Object[0]), failed));
		}
		return sb.toString();
	}

	@Override
	public Job.Progress getRealtimeProgress() {
		// The completed count includes entries found already finished, because isReadyState counts
		// those too.
		int completed = success.get() + failed.get() + omitted.get();
		return new Job.Progress(total, completed, current);
	}

	/**
	 * Set once from the loaded list size before the loop starts, so progress shows 0 until the
	 * resources are loaded.
	 */
	protected int total = 0;
	protected AtomicInteger success = new AtomicInteger(0);
	protected AtomicInteger failed = new AtomicInteger(0);
	protected AtomicInteger omitted = new AtomicInteger(0);
	/**
	 * Label of the entry being imported, overwritten before each import and reported as the
	 * progress message.
	 */
	private String current;

	@Override
	public void run() {
		// 打开导入开关，结束时关闭
		CacheableObjectSaveOp.beginImporting();
		// The finally block makes sure endImporting runs even when the import is canceled or
		// throws.
		try {
			doImporting();
		} finally {
			CacheableObjectSaveOp.endImporting();
		}
	}

	private void doImporting() {
		long id = getId();
		try {
			FileResourceUtil.setImporting(id);
			List<Map<String, Object>> resources = loadParsedResources();
			total = resources.size();
			for (Map<String, Object> res : resources) {
				// 检测是否已取消
				SignalManager.checkCancelSignal();
				String table = D.s(res.get("table"));
				long entryid = D.l(res.get("fentryid"));
				try {
					// A failure on one entry is counted and stored on that entry, and the loop
					// moves on to the next one.
					tryImporting(res, table, entryid);
				} catch (Exception e) {
					failed.incrementAndGet();
					// 记录资源错误原因
					FileResourceUtil.setEntryState(table, entryid, "FAILED", e);
				}
			}
			FileResourceUtil.setImported(id, success.get(), failed.get(), omitted.get(), total);
			SolutionSyncCloudUtil.uploadSolutionDeployInfo(id, success.get(), failed.get(), omitted.get(), "S");// 状态为成功
		} catch (TaskCancelException e) {
			FileResourceUtil.setCanceled(id);
			// 重抛异常
			throw D.e(e);
		} catch (Exception e) {
			SolutionSyncCloudUtil.uploadSolutionDeployInfo(id, success.get(), failed.get(), omitted.get(), "F");// 状态失败
			FileResourceUtil.setFailed(id);
			throw D.e(e);
		}
	}

	private void tryImporting(Map<String, Object> res, String table, long entryid) {
		// Entries already in a final state are counted and skipped, so running the job again only
		// imports what is still pending.
		String state = D.s(res.get("fstate"));
		if (isReadyState(state))
			doImporting(table, entryid, res);
	}

	private void doImporting(String table, long entryid, Map<String, Object> res) {
		String entityTitle = D.s(res.get("ftype"));
		current = String.format(ResManager.loadKDString("导入：%1$s-%2$s...", "AbstractResourceImportJob_7", "isc-iscb-platform-core", new Object[0]), entityTitle,
				res.get("fnumber"));
		// Omitted entries are never loaded, and their content is not read.
		if (isOmitted(table, entryid)) {
			FileResourceUtil.setEntryState(table, entryid, "OMITTED", null);
			omitted.incrementAndGet();
		} else {
			// fcontent is read here, one entry at a time, because the list query does not select
			// it.
			String json = loadRes(table, entryid);
			ImportDynamicObject.innerImport(Collections.singletonList(json));
			// SUCCESS is recorded only after innerImport returns; an exception skips this line and
			// the caller marks the entry FAILED.
			FileResourceUtil.setEntryState(table, entryid, "SUCCESS", null);
			success.incrementAndGet();
		}
	}

	protected boolean isOmitted(String table, long entryId) {
		return ImportController.isOmitted(table, entryId);
	}

	private String loadRes(String table, long entryid) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "SELECT fcontent FROM " + table + " WHERE FENTRYID = ?";
			DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(entryid), Collections.<Integer>singletonList(Types.BIGINT));
			// A missing row throws, and the per-entry catch counts it as failed.
			if (row == null)
				throw new IscBizException(ResManager.loadKDString("数据不存在。", "AbstractResourceImportJob_6", "isc-iscb-platform-core", new Object[0]));
			String json = (String) row.get("fcontent");
			return json;
		} finally {
			DbUtil.close(cn);
		}
	}

	private boolean isReadyState(String state) {
		// A null state makes the switch throw NullPointerException, which the per-entry catch
		// records as a failure.
		switch (state) {
		case "SUCCESS":
			success.incrementAndGet();
			return false;
		case "OMITTED":
			omitted.incrementAndGet();
			return false;
		case "FAILED":
			failed.incrementAndGet();
			return false;
		default:
			// Any other state value means the entry still has to be imported.
			return true;
		}
	}

	// 从资源表中加载解析的资源
	private List<Map<String, Object>> loadParsedResources() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<Map<String, Object>> resources = new ArrayList<Map<String, Object>>();
			// Rows from T_ISCB_DTS_IMP_RRS2 come before rows from T_ISCB_DTS_IMP_MRS2, and each
			// table is in fseq order, which sets the import order.
			loadParsedResources(cn, "T_ISCB_DTS_IMP_RRS2", resources);
			loadParsedResources(cn, "T_ISCB_DTS_IMP_MRS2", resources);
			return resources;
		} finally {
			DbUtil.close(cn);
		}
	}

	private void loadParsedResources(Connection cn, String table, List<Map<String, Object>> resources) {
		String sql = "SELECT fentryid, foperation, ftype, fres_pk, fstate, fname, fnumber FROM " + table + " WHERE fid=? ORDER BY fseq";
		for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(getId()), Collections.singletonList(Types.BIGINT))) {
			Map<String, Object> item = row.toMap();
			// Each row is tagged with its source table, so later state updates and content reads
			// go to the right table.
			item.put("table", table);
			resources.add(item);
		}
	}

}
