/*
 * Runs one data-comparison execution as a schedulable Job and records its outcome. run() takes a
 * distributed lock keyed by the execution id. If it gets the lock, it loads the execution record,
 * builds a DataCompRunner and marks the execution starting through DataCompTaskState. It then runs
 * the comparison and writes COMPLETE, TERMINATED or FAILED into t_isc_job_inst. If another holder
 * has the lock, the instance marks itself waiting and resubmits itself to JobEngine 15 seconds
 * later. The progress and summary methods read the Counter held in the runner's DataCompParam, so
 * they return empty or default values until init() has created the runner.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.factory.DataCompFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompThread implements Job {

    private DynamicObject execution;
    private long executionId;
    private DataCompRunner runner;
    /**
     * Starts as "C" and becomes "W" once setWaiting succeeds; it is passed to setStarting and
     * setWaiting so each transition is checked against the last state this instance recorded.
     */
    private String state = "C";
    private String number = "";
    private String title;
    /**
     * One static factory is shared by every instance and returned from getFactory.
     */
    public static final DataCompFactory FACTORY = new DataCompFactory();
    /**
     * The execution id as text; getParam returns it and getTitle formats it into the title.
     */
    private String param;

    public DataCompThread(long taskId,IProgressRefresher refresher){
        this.executionId = taskId;
        this.param = String.valueOf(this.executionId);
    }

    public String getId() {
        return String.valueOf(this.executionId);
    }

    public long getExecutionId(){
        return this.executionId;
    }

    public DataCompThread(long executionId, String title) {
        this.executionId = executionId;
        this.param = String.valueOf(this.executionId);
        this.title = title;
    }

    public DataCompThread(long executionId) {
        // Uses the localized "数据对比" text as the default title.
        this(executionId, ResManager.loadKDString("数据对比","DataCompThread_0","isc-iscb-platform-core", new Object[0]));
    }

    @Override
    public String refreshProgress() {
        Counter counter = getCounter();
        if (counter!=null){
            int successCount = counter.getSuccess_count();
            int failedCount = counter.getFailed_count();
            int notExistCount = counter.getNot_exist_count();
            int completed_count = successCount + failedCount + notExistCount;
            int total_count = counter.getTotal_count();
            int count = completed_count;
            // With auto-compensation on, the comparison count is halved until all rows are done;
            // then the compensation rows are added. For example, completed 40 of 100 gives
            // "20/100". Completed 100 of 100, with 30 compensation rows of which 5 succeeded and 2
            // failed, gives 107/130.
            if (runner.getParam().isFlag()){
                count = completed_count/2;
                if (completed_count==total_count){
                    total_count+=counter.getSyn_total_count();
                    count=completed_count+counter.getSyn_err_count()+counter.getSyn_suc_count();
                }
            }
            return count + "/" + total_count;
        }else {
            return "";
        }
    }

    private Counter getCounter() {
        // runner is null until init() runs, so callers get null here before the job has started.
        if (runner==null){
            return null;
        }
        return runner.getParam().getCounter();
    }

    @Override
    public String getJobSummary() {
        Counter counter = getCounter();
        if (counter==null){
            return "";
        }
        int srcTotal = counter.getTotal_count();
        int noExist = counter.getNot_exist_count();
        int noUpdate = counter.getNot_update_count();
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("源单行数：%1$s; 目标单缺失行数：%2$s; 目标单未更新行数：%3$s.\r\n","DataCompThread_1","isc-iscb-platform-core", new Object[0]),srcTotal,noExist,noUpdate));
        if (runner.getParam().isFlag()){
            int syn_total_count = counter.getSyn_total_count();
            int syn_suc_count = counter.getSyn_suc_count();
            int syn_err_count = counter.getSyn_err_count();
            sb.append(String.format(ResManager.loadKDString("补偿行数：%1$s; 补偿成功行数：%2$s; 补偿失败行数：%3$s.","DataCompThread_6","isc-iscb-platform-core", new Object[0]),syn_total_count,syn_suc_count,syn_err_count));
        }
        return sb.toString();
    }


    @Override
    public Progress getRealtimeProgress() {
        Counter counter = getCounter();
        if (counter==null){
            // Before the runner exists, progress reports 0 of 10000 with the "in progress" text.
            return new Progress(10000, 0, ResManager.loadKDString("数据对比进行中...","DataCompThread_10","isc-iscb-platform-core", new Object[0]));
        }
        int successCount = counter.getSuccess_count();
        int failedCount = counter.getFailed_count();
        int notExistCount = counter.getNot_exist_count();
        int completed_count = successCount + failedCount + notExistCount;
        int total_count = counter.getTotal_count();
        String desc = ResManager.loadKDString("数据对比进行中...","DataCompThread_10","isc-iscb-platform-core", new Object[0]);
        int count = completed_count;
        if (runner.getParam().isFlag()){
            count = completed_count/2;
            if (completed_count==total_count){
                // The description switches to the compensation text only once every compared row
                // is counted.
                desc = ResManager.loadKDString("数据补偿进行中...","DataCompThread_11","isc-iscb-platform-core", new Object[0]);
                total_count+=counter.getSyn_total_count();
                count=completed_count+counter.getSyn_err_count()+counter.getSyn_suc_count();
            }
        }
        // A zero total is replaced by 10000, so Progress never receives a zero total.
        return new Progress(total_count==0?10000:total_count, count, desc);
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        // The title is built from param (the execution id), not from the title field.
        return String.format(ResManager.loadKDString("数据对比_%s","DataCompThread_16","isc-iscb-platform-core", new Object[0]),param);
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // tryLock returns at once, so a second run of the same execution does not block and goes
        // to delay() instead. try-with-resources releases the lock after either branch.
        try (DLock lock = DLock.create("/isc/iscb/data_comp/" + this.executionId).fastMode()) {
            if (lock.tryLock()) {
                doDataComp();
            } else {
                delay();
            }
        }
    }

    private void setParsed(long id,String state, String remark) {
        // Writes the final state and a remark cut to 255 characters into the job instance row
        // whose fid is the execution id.
        String sql = "UPDATE t_isc_job_inst SET fstate=?, fremark=? WHERE fid=?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cn, sql
                    , Arrays.asList(state, StringUtil.trim(remark, 255), id)
                    , Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT)
            );
        } finally {
            // The connection is closed even when the update throws.
            DbUtil.close(cn, true);
        }
    }

    private void doDataComp() {
        try {
            // init must come first, because doJob and the progress methods depend on the runner it
            // creates.
            init();
            doJob();
            //处理成功写入状态成功
            setParsed(this.executionId, "COMPLETE", ResManager.loadKDString("对比完成。。。", "DataCompThread_13", "isc-iscb-platform-core", new Object[0]));
        } catch (Throwable t) {

            // A cancellation is recorded as TERMINATED and skips the unexpected-error handling;
            // any other failure is recorded as FAILED and logged.
            if (t instanceof TaskCancelException) {
                //撤销时写入终止状态
                setParsed(this.executionId, "TERMINATED", ResManager.loadKDString("对比撤销。。。", "DataCompThread_14", "isc-iscb-platform-core", new Object[0]));
            } else {
                //处理失败写入状失败
                setParsed(this.executionId, "FAILED", ResManager.loadKDString("对比失败。。。", "DataCompThread_15", "isc-iscb-platform-core", new Object[0]));
                handleUnexpectedError(t);
            }
            // The throwable is rethrown after the status is written, so the job engine still sees
            // the failure.
            throw t;
        }
    }


    private void doJob() {
        // The comparison runs only if the state change to starting succeeds from the current
        // state; otherwise nothing is done and the job still ends as COMPLETE.
        if (DataCompTaskState.setStarting(executionId, this.state)) {
            execute();
        }
    }

    private void delay() {

        try {
            // A failed waiting transition means no reschedule, so the instance is not resubmitted.
            if (setWaiting()) {
                reschedule();
            }
        } catch (Throwable t) {
            // Errors while delaying are logged and marked failed but not rethrown.
            handleUnexpectedError(t);
        }
    }

    private void handleUnexpectedError(Throwable t) {

        logger.warn("data_comp_exection_unexpected_failure. id=" + executionId + ", number=" + this.number, t);
        // If the synchronous failure update does not succeed, a background task tries again.
        if (!DataCompTaskState.setFailed(executionId)) {
            asyncTrySetFailed(executionId, execution, t);
        }
    }

    private void execute() {

        // A DataCompTaskState task built on the runner is submitted to ScheduleManager before the
        // runner starts.
        ScheduleManager.submit(new DataCompTaskState(runner), 2);
        try {
            this.runner.run();
            DataCompTask.setSuccess(this.runner.getParam());
        } catch (Throwable e) {
            // The error is saved to the comparison's log and the task is marked failed, then
            // rethrown so doDataComp writes FAILED.
            errorHandle(execution, runner, e);
            throw e;
        }
    }

    private void init() {

        // The record is loaded only once; a rescheduled run of the same instance reuses the runner
        // if one exists.
        if (this.runner == null) {
            this.execution = BusinessDataServiceHelper.loadSingle(this.executionId, "isc_data_comp_exe");
            this.number = this.execution.getString("number");
            this.runner = new DataCompRunner(this.execution);
        }
    }

    private void errorHandle(DynamicObject execution, DataCompRunner runner, Throwable error) {

        DataCompTask.saveErrorLog(runner.getParam(), error, null, null, null, null);
        DataCompTask.setFailed(runner.getParam(), error, true);
    }

    private void reschedule() {

        // Resubmits this same instance to JobEngine 15 000 ms from now.
        long scheduledTime = System.currentTimeMillis() + 15000L;
        JobEngine.submit(this, new Timestamp(scheduledTime));
    }

    private boolean setWaiting() {

        if (DataCompTaskState.setWaiting(this.executionId, this.state)) {
            // After this, the next setStarting call is checked against the waiting state.
            this.state = "W";
            return true;
        }
        return false;
    }

    private static void asyncTrySetFailed(long executionId, DynamicObject execution, Throwable error) {

        // The retry runs as a LightTask on ScheduleManager and only calls setFailed again.
        ScheduleManager.submit(new LightTask() {
            @Override
            public void run() {

                DataCompTaskState.setFailed(executionId);
            }

            @Override
            public String getId() {

                return this.id;
            }

            // Each retry task gets a fresh random UUID as its id.
            private String id = UUID.randomUUID().toString();
        }, 3);
    }

    @Override
    public String toString() {

        // Shows the execution number once the record is loaded, or the raw id before that.
        return D.s(this.execution == null ? this.executionId : this.execution.get("number"));
    }

    private static Log logger = LogFactory.getLog(DataCompThread.class);
}
