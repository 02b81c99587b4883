/*
 * Checks that booting the host schedules the integration runtime tasks in two phases. It first
 * saves a message-queue connection and refreshes the tenant licence cache. It then starts a second
 * JVM through launch, which runs ScheduledTasks and prints the scheduled class names; these are
 * matched against the expected list. Finally it polls this process's own scheduler through
 * waitScheduled for the tasks scheduled by environment initialisation.
 */
package kd.isc.base.mq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.task.ScheduleManager;

/**
 * 集成云启动——宿主启动器（另起一个进程，如 stubs/launch.sh）执行 AppStarter，加载 DataCopyTask 后计划了
 * 环境初始化、监控、后台任务引擎的各项任务；环境初始化执行后接着计划了后台任务引擎的服务器状态、互斥锁、清理等任务。
 */
public class ISCMQStarterTest extends HostTestBase {

    private static final String P = "kd.isc.iscb.platform.core.";

    @Test
    public void bootSchedulesRuntimeTasks() throws Exception {
        // 任务清单里列出当前账套，账套的许可信息由其连接生成：先建一个免许可的连接
        DynamicObject mq = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
        // The nanoTime suffix keeps the number distinct across runs.
        mq.set("number", "t1_boot_" + System.nanoTime());
        mq.set("name", "boot");
        mq.set("type", "InternalRabbit");
        mq.set("createtime", new java.sql.Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] {mq});
        LicenseCache.refreshTenant();

        String started = P + "dc.DataCopyTaskMonitor," + P + "connector.ischub.job.EventLogCleaner," + P
                + "dc.ServiceFlowProcessInstMonitor," + P + "dc.DataBaseLinkStateMonitor," + P + "task.TimerTask," + P
                + "job.JobNotifier," + P + "job.CheckIfSystemIsBusy";
        String out = launch("task", ScheduledTasks.class.getName(), "classes=" + started);
        // Only the text after the last "scheduled: " is checked, so earlier log lines of the child
        // cannot satisfy the match. If the marker is missing, substring throws.
        out = out.substring(out.lastIndexOf("scheduled: "));
        for (String c : started.split(",")) {
            // Each name is printed preceded by a space and followed by a comma, so requiring both
            // stops one class name from matching inside a longer one.
            assertTrue(out.contains(" " + c + ","), c + " not scheduled by a new host: " + out);
        }

        // 环境初始化任务（DataCopyEnv，启动后20秒内执行）计划的：看本进程
        String[] byEnv = {P + "job.c.JobServerState", P + "job.c.JobServerMonitor", P + "job.c.JobMutexLoader",
                P + "job.c.JobServerCleaner", P + "job.pbc.PbcInstCleaner", P + "dc.DataStreamCleanerTask"};
        Set<String> scheduled = waitScheduled(Arrays.asList(byEnv));
        for (String c : byEnv) {
            assertTrue(scheduled.contains(c), c + " not scheduled: " + scheduled);
        }
    }

    /** 宿主启动器在新进程中启动并执行命令，返回其输出 */
    private static String launch(String... command) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Copies the --add-* JVM options so the child has the same module access as this JVM.
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (a.startsWith("--add-")) {
                cmd.add(a);
            }
        }
        for (String p : System.getProperties().stringPropertyNames()) {
            if (p.startsWith("ISC_")) {
                cmd.add("-D" + p + "=" + System.getProperty(p));
            }
        }
        cmd.add("-cp");
        // Surefire's test class path is preferred when set, falling back to this JVM's class path.
        cmd.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        cmd.add("kd.bos.boot.HostLauncher");
        cmd.addAll(Arrays.asList(command));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to end of stream before waiting, so the exit check runs once the child
        // has closed its output.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0, out);
        return out;
    }

    /** 等到这些任务都在计划中（至多30秒），返回计划中的任务类 */
    static Set<String> waitScheduled(List<String> classes) throws InterruptedException {
        Set<String> scheduled = new HashSet<String>();
        // Polls up to 300 times at 100 ms, about 30 s. The last snapshot is returned even if
        // incomplete, leaving the caller's assertions to fail.
        for (int i = 0; i < 300 && !scheduled.containsAll(classes); i++) {
            Thread.sleep(100);
            scheduled.clear();
            List<Map<String, Object>> infos = ScheduleManager.getTaskInfos();
            // The first entry is skipped, so the list must hold at least one entry or subList
            // throws. The '*' is stripped so names compare with plain class names.
            for (Map<String, Object> m : infos.subList(1, infos.size())) {
                scheduled.add(((String) m.get("class")).replace("*", ""));
            }
        }
        return scheduled;
    }

    /** 在宿主启动器中执行的任务：等参数 classes 列出的任务都在计划中，打印计划中的任务类 */
    public static class ScheduledTasks extends AbstractTask {
        @Override
        public void execute(RequestContext requestContext, Map<String, Object> params) {
            try {
                // The trailing comma gives the last name the same delimiter as the others for the
                // check in the test.
                System.out.println("scheduled: " + String.join(", ", waitScheduled(Arrays.asList(((String) params.get("classes")).split(",")))) + ",");
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
