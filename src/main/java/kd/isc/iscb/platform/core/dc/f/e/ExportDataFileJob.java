/*
 * Runs a data export as a job. The constructor builds the export schema, whose provider feeds the
 * source records, and a SimpleFieldMapping in export mode. run registers the job for cancel
 * signals and calls export. That method checks the license, logs the start, opens the writer and
 * input, maps and writes each record, commits, and logs the outcome. A failing row stops the
 * export; cancel and connection errors keep their own type, and other errors are wrapped with the
 * row's JSON.
 */
package kd.isc.iscb.platform.core.dc.f.e;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.platform.core.dc.e.DataCopyInput;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileCounterJob;
import kd.isc.iscb.platform.core.dc.f.DataFileJob;
import kd.isc.iscb.platform.core.dc.f.DataFileJobLogger;
import kd.isc.iscb.platform.core.dc.f.DataFileType;
import kd.isc.iscb.platform.core.dc.f.DataFileWriter;
import kd.isc.iscb.platform.core.dc.f.SimpleFieldMapping;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.ConnectionException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class ExportDataFileJob extends DataFileJob {

	public static final ExportDataFileFactory FACTORY = new ExportDataFileFactory();
	private static final DataFileAction action = DataFileAction.EXPORT;

	private DataFileWriter writer;
	private DataCopyProvider provider;
	private DataCopyInput input;
	private SimpleFieldMapping fieldMapping;

	public ExportDataFileJob(String title, Object jobId) {
		super(title, jobId, action);
		init();
	}

	public ExportDataFileJob(DynamicObject job) {
		super(job, action);
		init();
	}

	/**
	 * Runs after the superclass constructor because it reads the inherited job and counter; it
	 * also stores the schema in the inherited param, which prepare later passes to the writer.
	 */
	private void init() {
		ExportDataFileSchema param = new ExportDataFileSchema(job, counter);
		this.param = param;
		provider = param.getProvider();
		fieldMapping = new SimpleFieldMapping(param.getFileschema(), DataFileAction.EXPORT);
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		// Registration lets checkCancelSignal in write see a cancel for this job; unregistering in
		// finally happens on every exit.
		SignalManager.registerTask(jobId);
		try {
			export();
		} finally {
			SignalManager.unregisterTask(jobId);
		}
	}

	public void export() {
		ScheduleManager.submit(new DataFileCounterJob(this), 5);
		status = ExecutionStatus.EXECUTIONING;
		try {
			// 判断许可是否有效
			if (!IscLicenseUtil.getTenantLicenseInfo().hasValidLicense()) {
				IscBizException e = new IscBizException(ResManager.loadKDString(
						"集成云许可数量为零或许可已过期，无法使用数据迁移功能，请联系管理员为集成云添加许可。", "ExportDataFileJob_0",
						"isc-iscb-platform-core", new Object[0]));
				e.setStackTrace(new StackTraceElement[0]);
				throw e;
			}

			DataFileJobLogger.saveStartLog(job, counter);
			prepare();

			// input.read returns null once the source is exhausted, which ends the loop.
			for (Map<String, Object> src = input.read(); src != null; src = input.read()) {

				Map<String, Object> tar = fieldMapping.mapping(src);
				write(tar);
			}

			// Commit happens only after every row has been written, so any row failure skips it.
			writer.commit();

			DataFileJobLogger.saveSuccessLog(job, counter);
			status = ExecutionStatus.FINISHED;
		} catch (Throwable e) {
			// A cancel is recorded as UNDONE and any other error as FAIL; the error log is saved
			// before the throwable is rethrown.
			status = e instanceof TaskCancelException ? ExecutionStatus.UNDONE : ExecutionStatus.FAIL;
			DataFileJobLogger.saveErrorLog(job, e, counter);
			throw D.e(e);
		} finally {
			status = ExecutionStatus.FINISHED;
			DbUtil.close(writer);
			// input stays null if the license check or prepare failed before it was created.
			if (input != null) {
				input.dispose();
			}
		}
	}

	/**
	 * The cancel signal is checked before each row. On failure, the row is marked failed and the
	 * error is rethrown; the counter is refreshed for the row in every case.
	 */
	protected void write(Map<String, Object> src) {
		try {
			SignalManager.checkCancelSignal();
			writer.write(src);
		} catch (Throwable e) {

			setFailedAction(src, e);
			tryThrowError(e, src);
		} finally {
			refreshCounter(src);
		}
	}

	/**
	 * Cancel and connection exceptions pass through unchanged; any other error becomes an
	 * IscBizException carrying the cascaded message and the row as JSON.
	 */
	private void tryThrowError(Throwable e, Map<String, Object> src) {
		if (e instanceof TaskCancelException) {
			throw (TaskCancelException) e;
		}

		if (e instanceof ConnectionException) {
			throw (ConnectionException) e;
		}

		String text = String.format(
				ResManager.loadKDString("数据导出失败，原因：%1$s 当前数据行是：%2$s", "ExportDataFileJob_3",
						"isc-iscb-platform-core", new Object[0]),
				StringUtil.getCascadeMessage(e), Json.toString(src));
		throw new IscBizException(text, e);
	}

	/**
	 * The writer is built from the schema and the job record; the input reads from the provider
	 * created in init.
	 */
	protected void prepare() throws Exception {
		writer = DataFileType.buildWriter(param, job);
		input = new DataCopyInput(provider);
	}

}
