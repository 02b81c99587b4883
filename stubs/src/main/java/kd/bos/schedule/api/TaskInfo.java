package kd.bos.schedule.api;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的调度任务实例 kd.bos.schedule.api.TaskInfo：
 * 一次运行的状态（SCHEDULED、RUNNING、COMPLETED、FAILED、ABORTED）、进度、说明、失败原因和任务回传的数据（JSON）。
 */
public class TaskInfo {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";
    public static final String ABORTED = "ABORTED";

    private final String id;
    private final String jobId;
    private volatile String status = SCHEDULED;
    private volatile String statusDesc;
    private volatile String failureReason;
    private volatile String data;
    private volatile int progress;
    private volatile boolean stopRequested;

    public TaskInfo(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public void setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status) || ABORTED.equals(status);
    }

    @Override
    public String toString() {
        return "TaskInfo[" + id + ", job=" + jobId + ", " + status + ", " + progress + "%]";
    }
}
