/*
 * Runs a data file import: rows read from the file are mapped to target field maps, written one by
 * one through a DataCopyOutput built on the schema's consumer, and then committed, with start,
 * per-row, batch-failure and final results logged. run registers the job for cancel signals around
 * importData, which checks the license, creates reader and output lazily in prepare, and loops
 * until the reader returns null. Written rows wait in a buffer until the output sets "$action" on
 * them; refreshCounter then removes them, updates the counters and batch-logs any that carry
 * "$error_message".
 */
package kd.isc.iscb.platform.core.dc.f.i;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.platform.core.dc.e.BizBatchException;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileCounterJob;
import kd.isc.iscb.platform.core.dc.f.DataFileJob;
import kd.isc.iscb.platform.core.dc.f.DataFileJobLogger;
import kd.isc.iscb.platform.core.dc.f.DataFileReader;
import kd.isc.iscb.platform.core.dc.f.DataFileType;
import kd.isc.iscb.platform.core.dc.f.SimpleFieldMapping;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.ConnectionException;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;

public class ImportDataFileJob extends DataFileJob {
    public static final ImportDataFileFactory FACTORY = new ImportDataFileFactory();
    private static final DataFileAction action = DataFileAction.IMPORT;
    /**
     * Created lazily by prepare, so reader and output are null if the run fails before reading
     * starts; importData checks output for null before rollback and dispose.
     */
    private DataFileReader reader;
    private DataCopyConsumer consumer;
    private DataCopyOutput output;
    private SimpleFieldMapping mapping_builder;

    public ImportDataFileJob(String title, Object jobId) {
        super(title, jobId, action);
        ImportDataFileSchema param;
        // The schema gets this job so that its consumer logs target errors against it and shares
        // its counter; consumer and mapping both come from this one schema.
        this.param = param = new ImportDataFileSchema(this.job, this);
        consumer = param.getConsumer();
        mapping_builder = new SimpleFieldMapping(param.getFileschema(), DataFileAction.IMPORT);
    }

    public ImportDataFileJob(DynamicObject job) {
        super(job, action);
        ImportDataFileSchema param;
        this.param = param = new ImportDataFileSchema(job, this);
        consumer = param.getConsumer();
        mapping_builder = new SimpleFieldMapping(param.getFileschema(), DataFileAction.IMPORT);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // Registration lets SignalManager.checkCancelSignal in write see a cancel for this jobId;
        // unregistering in finally also runs when a TaskCancelException escapes.
        SignalManager.registerTask(jobId);
        try {
            importData();
        } finally {
            SignalManager.unregisterTask(jobId);
        }
    }

    private void importData() {
        DataFileCounterJob event = new DataFileCounterJob(this);
        ScheduleManager.submit(event, 5);
        status = ExecutionStatus.EXECUTIONING;
        try {
            if (!IscLicenseUtil.getTenantLicenseInfo().hasValidLicense()) {
                IscBizException e = new IscBizException(
                        ResManager.loadKDString("集成云许可数量为零或许可已过期，无法使用数据迁移功能，请联系管理员为集成云添加许可。", "ImportDataFileJob_0", "isc-iscb-platform-core"));
                e.setStackTrace(new StackTraceElement[0]);
                throw e;
            }

            DataFileJobLogger.saveStartLogForImport(job, counter, consumer);
            // A LinkedList, since refreshCounterAndCollectFailed removes processed rows from
            // anywhere in it through the iterator.
            List<Map<String, Object>> buffer = new LinkedList<>();
            prepare();
            for (Map<String, Object> src = (Map<String, Object>) reader.read(); src != null; src = (Map<String, Object>) reader.read()) {
                Map<String, Object> tar = mapping_builder.mapping(src);
                write(tar, buffer);
            }
            commit(buffer);
            DataFileJobLogger.saveSuccessLog(job, counter);
            status = ExecutionStatus.FINISHED;
        } catch (Throwable e) {
            status = e instanceof TaskCancelException ? ExecutionStatus.UNDONE : ExecutionStatus.FAIL;
            // The counter is rolled back only when the output reports that it rolled back; output
            // is null if the license check or the start log failed.
            if (output != null && output.rollback(e)) {
                counter.rollback();
            }
            DataFileJobLogger.saveErrorLogForImport(this, e, counter);
            // Only cancellation is rethrown; any other error ends here with status FAIL after
            // logging, and run returns normally.
            if (e instanceof TaskCancelException)
                throw (TaskCancelException) e;
        } finally {
            if (status == ExecutionStatus.EXECUTIONING)
                status = ExecutionStatus.FINISHED;
            DbUtil.close(reader);
            if (output != null)
                output.dispose();
        }

    }

    protected void prepare() throws Exception {
        if (reader == null)
            reader = DataFileType.buildReader(param, job);
        if (output == null)
            output = new DataCopyOutput(consumer);
    }

    /**
     * The row is buffered and the counter refreshed in finally, so a row whose error tryThrowError
     * rethrows is still counted and logged before the error leaves.
     */
    protected void write(Map<String, Object> src, List<Map<String, Object>> buffer) {
        Throwable error = null;
        try {
            SignalManager.checkCancelSignal();
            output.write(src);
            writeSuccessLog(src);
        } catch (Throwable e) {
            error = e;
            setFailedAction(src, e);
            writeFailLog(src, e);
            tryThrowError(e);
        } finally {
            buffer.add(src);
            refreshCounter(buffer, error);
        }
    }

    /**
     * The batch failure log is written in finally so that failed rows are reported even if
     * counting throws; err is the current write or commit error, or null.
     */
    private void refreshCounter(List<Map<String, Object>> buffer, Throwable err) {
        List<Object> failed = new ArrayList<>(buffer.size());
        try {
            refreshCounterAndCollectFailed(buffer, failed);
        } finally {
            if (!failed.isEmpty()) {
                String message = String.format(ResManager.loadKDString("批处理失败，原因: %s", "ImportDataFileJob_2", "isc-iscb-platform-core"),
                        StringUtil.toString(err));
                DataFileJobLogger.writeBatchFailLog(failed, this, message);
            }
        }
    }

    /**
     * Example: with a buffer of a with $action and b without, a is removed and counted while b
     * stays for a later refresh; any row with $error_message goes to failed whether or not it has
     * $action.
     */
    private void refreshCounterAndCollectFailed(List<Map<String, Object>> buffer, List<Object> failed) {
        for (Iterator<Map<String, Object>> it = buffer.iterator(); it.hasNext();) {
            Map<String, Object> tar = it.next();
            SaveDataType action = (SaveDataType) tar.get("$action");
            if (tar.containsKey("$error_message")) {
                failed.add(tar);
            }

            if (action != null) {
                it.remove();
                tarActionHandle(action);
            }
        }
    }

    private void writeFailLog(Map<String, Object> src, Throwable e) {
        // A BizBatchException gets no per-row log here; rows carrying $error_message are reported
        // instead by refreshCounter's batch log.
        if (e instanceof BizBatchException) {
            return;
        }
        DataFileJobLogger.writeFailLog(src, this, e);
    }

    private void commit(List<Map<String, Object>> buffer) {
        Throwable error = null;
        try {
            output.commit();
        } catch (Throwable e) {
            error = e;
            writeFailLog(null, e);
            tryThrowError(e);
        }finally {
            refreshCounter(buffer, error);
        }
    }

    /**
     * Cancellation and connection errors always propagate, while any other error propagates only
     * when the consumer breaks on error, wrapped in HandledException unless it already is one.
     * With break-on-error off, a failed row is logged and the loop goes on to the next row.
     */
    private void tryThrowError(Throwable e) {
        if (e instanceof TaskCancelException)
            throw (TaskCancelException) e;
        if (e instanceof ConnectionException)
            throw (ConnectionException) e;
        if (consumer.isBreakOnError()) {
            if (e instanceof HandledException)
                throw (HandledException) e;
            throw new HandledException(e);
        }
    }

    private void writeSuccessLog(Map<String, Object> tar) {
        // Per-row success logging happens only with trace_all, and in that case the schema forces
        // a batch size of 1.
        if (((ImportDataFileSchema) param).isTraceAll())
            DataFileJobLogger.writeSuccessLog(tar, this);
    }

    public DataCopyConsumer getConsumer() {
        return consumer;
    }
}
