/*
 * Tests the background job engine with a test job type whose behaviour is chosen by its parameter.
 * While running, each job records by title the state it sees in t_isc_job_inst and how often it
 * ran; tests poll that table by title until the expected state appears or a timeout passes. Titles
 * end in a nanoTime fragment so runs do not collide. The factory is registered once before all
 * tests, so the engine can restore jobs of this type from title and parameter when it runs,
 * retries or reschedules them.
 */
package kd.isc.iscb.platform.core.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.imp.WhiteListImportJob;
import kd.isc.iscb.platform.core.job.c.JobMutexLoader;
import kd.isc.iscb.platform.core.license.UpdateCloudWhiteListJob;
import kd.isc.iscb.platform.core.solution.UpdateCloudCnTypeJob;
import kd.isc.iscb.platform.core.solution.UpdateCloudSolutionJob;
import kd.isc.iscb.platform.core.task.SignalManager;

/**
 * 后台任务引擎——提交后 READY→RUNNING→COMPLETE；撤销、失败、计划与延迟重排、互斥锁。
 */
public class JobEngineTest extends HostTestBase {

    /** 任务执行时在任务实例表上看到的状态（按标题） */
    static final Map<String, String> seen = new ConcurrentHashMap<String, String>();
    /** 任务执行的次数（按标题） */
    static final Map<String, Integer> runs = new ConcurrentHashMap<String, Integer>();
    /** 互斥任务执行的区间 */
    static final List<long[]> spans = new CopyOnWriteArrayList<long[]>();

    /**
     * restore rebuilds a job only from the stored title and parameter, so everything a test job
     * does must be encoded in its parameter.
     */
    static final JobFactory FACTORY = new JobFactory() {
        @Override
        public String getType() {
            return "T1_TEST_JOB";
        }

        @Override
        public Job restore(String title, String param) {
            return new TestJob(title, param);
        }
    };

    /** 参数决定行为：ok 正常结束，fail 抛异常，loop 循环到被撤销，delay 第一次延迟1秒，mutex:ID 占用该互斥锁 */
    static final class TestJob implements Job {
        final String title;
        final String param;

        TestJob(String title, String param) {
            this.title = title;
            this.param = param;
        }

        public String getParam() {
            return param;
        }

        public String getTitle() {
            return title;
        }

        public JobFactory getFactory() {
            return FACTORY;
        }

        /**
         * A parameter such as mutex:42 yields lock id 42, and any other parameter yields 0; a
         * non-numeric suffix makes parseLong throw.
         */
        public long getMutex() {
            return param.startsWith("mutex:") ? Long.parseLong(param.substring(6)) : 0;
        }

        public void run() {
            runX();
        }

        /**
         * merge counts this execution first, so n is 1 on the first run and 2 on a rerun; the
         * state is read from the table while the job runs, which is how tests see RUNNING.
         */
        public Returns runX() {
            int n = runs.merge(title, 1, Integer::sum);
            seen.put(title, stateOf(title));
            if ("fail".equals(param)) {
                throw new IllegalStateException("boom-" + title);
            }
            if ("loop".equals(param)) {
                // The loop has no exit of its own, so the run can only end through an exception,
                // such as one from the cancel check.
                while (true) {
                    SignalManager.checkCancelSignal();
                    sleep(50);
                }
            }
            // Only the first run asks for a delay; on the second run n is 2 and the job falls
            // through to DEFAULT.
            if ("delay".equals(param) && n == 1) {
                return Returns.delay(1);
            }
            if (param.startsWith("mutex:")) {
                // Holds the job for 700 ms and records its start and end times, so the mutex test
                // can check that two spans do not overlap.
                long start = System.currentTimeMillis();
                sleep(700);
                spans.add(new long[] {start, System.currentTimeMillis()});
            }
            return Returns.DEFAULT;
        }

        public String getJobSummary() {
            return "done " + title;
        }
    }

    @BeforeAll
    static void register() {
        // The lookup keeps an earlier registration of the same type from being registered a second
        // time.
        if (JobEngine.findFactory(FACTORY.getType()) == null) {
            JobEngine.register(FACTORY);
        }
    }

    /**
     * Returns the state of the first row with this title, or null when the job has no row yet.
     */
    static String stateOf(String title) {
        List<?> ids = kd.bos.db.DB.query(kd.bos.db.DBRoute.of("ISCB"),
                "SELECT fstate FROM t_isc_job_inst WHERE ftitle=?", new Object[] {title}, rs -> {
                    List<String> l = new java.util.ArrayList<String>();
                    while (rs.next()) {
                        l.add(rs.getString(1));
                    }
                    return l;
                });
        return ids.isEmpty() ? null : (String) ids.get(0);
    }

    static String remarkOf(long jobId) {
        return (String) JobState.load(jobId).get("fremark");
    }

    static String title(String p) {
        // Appends the last eight decimal digits of nanoTime, e.g. ok-12345678.
        return p + "-" + System.nanoTime() % 100000000;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls every 50 ms until the state matches or the deadline passes, and returns the last state
     * read, which on timeout may be null or another state; callers assert it equals the target.
     */
    static String await(String title, String state, long ms) {
        long end = System.currentTimeMillis() + ms;
        String s;
        while (!state.equals(s = stateOf(title)) && System.currentTimeMillis() < end) {
            sleep(50);
        }
        return s;
    }

    @Test
    public void submittedJobRunsAndCompletes() {
        String t = title("ok");
        long id = JobEngine.submit(new TestJob(t, "ok"));
        assertEquals("COMPLETE", await(t, "COMPLETE", 10000));
        assertEquals("RUNNING", seen.get(t));
        assertEquals("done " + t, remarkOf(id));
        assertEquals(JobState.COMPLETE, JobEngine.getProgress(id, false).getState());
    }

    @Test
    public void failingJobEndsFailedWithItsError() {
        String t = title("fail");
        long id = JobEngine.submit(new TestJob(t, "fail"));
        assertEquals("FAILED", await(t, "FAILED", 10000));
        Job.Progress p = JobEngine.getProgress(id, false);
        assertTrue(p.getDescription().contains("boom-" + t), p.getDescription());
        assertTrue(p.getStackTrace().contains("IllegalStateException"));
        // 失败的任务可重置后重新执行
        assertTrue(JobEngine.resetFailedJob(id));
        // The reset job fails again and its run count reaches 2, showing that it really ran a
        // second time.
        assertEquals("FAILED", await(t, "FAILED", 10000));
        assertEquals(2, runs.get(t).intValue());
    }

    @Test
    public void cancelStopsPlannedAndRunningJobs() {
        String planned = title("planned");
        // Planned 2 seconds ahead, the job is still CREATED, so cancel reaches it before any run.
        long id1 = JobEngine.submit(new TestJob(planned, "ok"), new Timestamp(System.currentTimeMillis() + 2000));
        assertEquals(JobState.CREATED, JobEngine.getProgress(id1, false).getState());
        JobEngine.cancel(id1);
        assertEquals("TERMINATED", stateOf(planned));

        String looping = title("loop");
        long id2 = JobEngine.submit(new TestJob(looping, "loop"));
        // Cancel is sent only once the job is RUNNING, so it must stop a running job through the
        // cancel check in its loop.
        assertEquals("RUNNING", await(looping, "RUNNING", 10000));
        assertEquals(JobState.RUNNING, JobEngine.getProgress(id2, false).getState());
        JobEngine.cancel(id2);
        assertEquals("TERMINATED", await(looping, "TERMINATED", 10000));
        // 计划中的任务到期后也不再执行
        sleep(2500);
        assertEquals("TERMINATED", stateOf(planned));
        assertFalse(runs.containsKey(planned));
    }

    @Test
    public void plannedAndDelayedJobsRunWhenDue() {
        String planned = title("planned");
        // Planned 1.5 seconds ahead; it is checked last, after the delayed job has completed.
        JobEngine.submit(new TestJob(planned, "ok"), new Timestamp(System.currentTimeMillis() + 1500));
        String delayed = title("delay");
        JobEngine.submit(new TestJob(delayed, "delay"));
        // After its first run returns a delay, the job goes back to CREATED and then completes on
        // its second run.
        assertEquals("CREATED", await(delayed, "CREATED", 10000));
        assertEquals("COMPLETE", await(delayed, "COMPLETE", 10000));
        assertEquals(2, runs.get(delayed).intValue());
        assertEquals("COMPLETE", await(planned, "COMPLETE", 10000));
        assertEquals("RUNNING", seen.get(planned));
    }

    /**
     * Saves a LOCAL mutex allowing one thread; the appid is either null or an application name.
     */
    static long mutex(String appid) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_job_mutex");
        o.set("number", "t1_mutex_" + System.nanoTime());
        o.set("name", "mutex");
        o.set("scope", "LOCAL");
        o.set("max_threads", 1);
        o.set("appid", appid);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o.getLong("id");
    }

    @Test
    public void mutexLimitsConcurrentJobs() {
        long local = mutex(null);
        long elsewhere = mutex("t1_no_such_app");
        // Runs the loader directly so the two new mutex records are loaded before the jobs are
        // submitted.
        new JobMutexLoader().run();
        // spans is static and shared between tests, so it is cleared before these jobs start.
        spans.clear();
        String a = title("mutexA");
        String b = title("mutexB");
        String c = title("mutexC");
        long[] ids = JobEngine.submit(new Job[] {new TestJob(a, "mutex:" + local), new TestJob(b, "mutex:" + local),
                new TestJob(c, "mutex:" + elsewhere)});
        assertEquals("COMPLETE", await(a, "COMPLETE", 20000));
        assertEquals("COMPLETE", await(b, "COMPLETE", 20000));
        assertEquals(2, spans.size());
        long[] x = spans.get(0);
        long[] y = spans.get(1);
        // With max_threads 1 the two spans of the local mutex must be disjoint, in either order.
        assertTrue(x[1] <= y[0] || y[1] <= x[0], "mutex jobs overlapped");
        // 互斥锁只分给了其他应用的节点：本机不执行
        assertEquals("READY", stateOf(c));
        // c is cancelled so it does not stay READY after the test.
        JobEngine.cancel(ids[2]);
        assertEquals("TERMINATED", stateOf(c));
    }

    /** iscb/job_factory.properties 登记的任务类型：重试、计划或转交的这些任务能按类型还原 */
    @Test
    public void typesListedInJobFactoryPropertiesAreRegistered() {
        for (JobFactory f : new JobFactory[] {UpdateCloudSolutionJob.FACTORY, UpdateCloudCnTypeJob.FACTORY,
                UpdateCloudWhiteListJob.FACTORY, WhiteListImportJob.FACTORY}) {
            // Classes are compared rather than instances, so any registered factory of the same
            // class passes.
            assertEquals(f.getClass(), JobEngine.getFactory(f.getType()).getClass());
        }
    }
}
