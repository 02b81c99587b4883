/*
 * Defines the contract a schedulable job implements. Implementations supply the parameter, title,
 * factory and run logic, and may override defaults for light/mutex handling, progress and owner.
 * Progress is a snapshot of a job's work that can be written to compact JSON and restored from it.
 * Returns tells the scheduler what to do with the job's stored state after runX completes:
 * reschedule, complete or delete.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public interface Job {

    /** 任务的参数. */
    String getParam();

    /** 任务的别名，方便阅读. */
    String getTitle();

    /** 是否短小任务. */
    default boolean isLightTask() {
        return false;
    }

    /**
     * 返回互斥锁.
     * <br> 返回值为零表示不需要互斥。
     * <br> 返回值非零的话，相同互斥锁的不同任务，在集成云的不同节点并发执行时，只有首个可以开始执行，其他的放弃执行。
     * */
    default long getMutex() {
            return 0;
    }

    /** 该任务的类型 */
    JobFactory getFactory();

    /** 执行任务 */
    void run();

    /** 执行任务后的返回值 */
    default Returns runX() {
        // Jobs that do not override runX are always marked complete after run returns normally.
        run();
        return Returns.DEFAULT;
    }

    /** 刷新运行进度，不支持就返回<code>null</code> */
    default String refreshProgress() {
        return null;
    }

    /** 执行任务的所有者 */
    default long getOwnerId() {
        // The default owner is zero or negative and depends only on the class name, so every job
        // of one class shares it.
        return -Math.abs(Hash.mur(getClass().getName()));
    }

    /** 返回当前的任务进度 */
    default Progress getRealtimeProgress() {
        return null;
    }

    /** 返回该任务的一句话汇总 */
    default String getJobSummary() {
        return null;
    }

    public static final class Progress {
        private Progress() {
        }

        public Progress(long totalWork, long completedWork, String description) {
            this(totalWork, completedWork, description, null);
        }

        Progress(long totalWork, long completedWork, String description, String stackTrace) {
            // The clamps keep 0 <= completedWork <= totalWork with totalWork >= 1; for example (0,
            // 5, text) becomes total 5, completed 5, and (-3, -2, text) becomes total 1, completed
            // 0.
            totalWork = Math.max(totalWork, 1);
            completedWork = Math.max(completedWork, 0);
            totalWork = Math.max(totalWork, completedWork);
            // A blank or null description is replaced by the localized "执行中..." text.
            description = StringUtil.trim(description, ResManager.loadKDString("执行中...", "Job_0", "isc-iscb-platform-core"));
            this.state = JobState.RUNNING;
            this.totalWork = totalWork;
            this.completedWork = completedWork;
            this.description = description;
            this.stackTrace = stackTrace;
        }

        /**
         * Builds an estimated progress when no real counts exist, from the seconds elapsed since
         * scheduledTime.
         */
        Progress(Timestamp scheduledTime, JobState state, String description, String stackTrace) {
            assert state != null;
            assert description != null;
            this.state = state;
            this.description = description;
            this.stackTrace = stackTrace;
            this.totalWork = 10000;
            long elapsed = (System.currentTimeMillis() - D.l(scheduledTime)) / 1000;
            // The growth is logarithmic and capped below totalWork: 1000 s elapsed gives ln(1000)
            // * 10 ≈ 69 of 10000, and elapsed values of 1 second or less give 0.
            this.completedWork = (int) Math.min(9999, Math.log(Math.max(1, elapsed)) * 10);
        }

        private long totalWork;
        private long completedWork;
        private String description;
        private JobState state;
        private String stackTrace;

        public long getTotalWork() {
            return totalWork;
        }

        public long getCompletedWork() {
            return completedWork;
        }

        public String getDescription() {
            return description;
        }

        public JobState getState() {
            return state;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        void setStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
        }

        @Override
        public String toString() {
            return toString(stackTrace);
        }

        /**
         * The short keys c, w, s, d and t must match those read by restore; the stackTrace
         * argument replaces the stored one only in this output.
         */
        public String toString(String stackTrace) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("c", completedWork);
            map.put("w", totalWork);
            map.put("s", state);
            map.put("d", description);
            map.put("t", stackTrace);
            return Json.toString(map);
        }

        @SuppressWarnings("unchecked")
        static Progress restore(String json) {
            Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
            Progress progress = new Progress();
            progress.completedWork = D.l(map.get("c"));
            progress.totalWork = D.l(map.get("w"));
            progress.state = JobState.valueOf((String) map.get("s"));
            progress.description = (String) map.get("d");
            progress.stackTrace = (String) map.get("t");
            return progress;
        }
    }

    /**
     * 定义了任务被调度线程池初次调用后的，后续动作
     * */
    public static interface Returns {

        void postHandle(long jobId, Job job);

        /**
         * The job is set back to waiting and queued again after the given seconds, so runX can
         * return this to run the same job repeatedly.
         */
        public static Returns delay(int seconds) {
            return new Returns() {
                @Override
                public void postHandle(long jobId, Job job) {
                    // 狀態置回"等待", 重新排程以便下次執行
                    JobState.resetReady(jobId, job, seconds);
                    JobLoader.reschedule(jobId, job, seconds);
                }
            };
        }

        /**
         * The default outcome marks the job complete, keeping its record.
         */
        public static final Returns DEFAULT = new Returns() {
            @Override
            public void postHandle(long jobId, Job job) {
                JobState.setComplete(jobId, job);
            }
        };

        /**
         * This outcome removes the job's stored state entirely instead of marking it complete.
         */
        public static final Returns DESTRUCTION = new Returns() {
            @Override
            public void postHandle(long jobId, Job job) {
                JobState.delete(jobId);
            }
        };
    }
}
