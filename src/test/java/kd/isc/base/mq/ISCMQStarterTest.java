package kd.isc.base.mq;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.task.ScheduleManager;

/**
 * 作业1：集成云启动——加载 DataCopyTask 后计划了环境初始化、监控、后台任务引擎的各项任务，
 * 环境初始化执行后接着计划了后台任务引擎的服务器状态、互斥锁、清理等任务。
 */
public class ISCMQStarterTest extends HostTestBase {

    private static final String P = "kd.isc.iscb.platform.core.";

    @Test
    public void bootSchedulesRuntimeTasks() throws Exception {
        new ISCMQStarter().start();
        // 任务清单里列出当前账套，账套的许可信息由其连接生成：先建一个免许可的连接
        DynamicObject mq = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
        mq.set("number", "t1_boot_" + System.nanoTime());
        mq.set("name", "boot");
        mq.set("type", "InternalRabbit");
        mq.set("createtime", new java.sql.Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] {mq});
        LicenseCache.refreshTenant();
        String[] expected = {P + "dc.DataCopyTaskMonitor", P + "connector.ischub.job.EventLogCleaner",
                P + "dc.ServiceFlowProcessInstMonitor", P + "dc.DataBaseLinkStateMonitor", P + "task.TimerTask",
                P + "job.JobNotifier", P + "job.CheckIfSystemIsBusy",
                // 以下由环境初始化任务（DataCopyEnv，启动后20秒内执行）计划
                P + "job.c.JobServerState", P + "job.c.JobServerMonitor", P + "job.c.JobMutexLoader",
                P + "job.c.JobServerCleaner", P + "job.pbc.PbcInstCleaner", P + "dc.DataStreamCleanerTask"};
        Set<String> scheduled = new HashSet<String>();
        for (int i = 0; i < 300; i++) {
            scheduled = scheduledClasses();
            if (scheduled.containsAll(java.util.Arrays.asList(expected))) {
                break;
            }
            Thread.sleep(100);
        }
        for (String c : expected) {
            assertTrue(scheduled.contains(c), c + " not scheduled: " + scheduled);
        }
    }

    private static Set<String> scheduledClasses() {
        Set<String> set = new HashSet<String>();
        List<Map<String, Object>> infos = ScheduleManager.getTaskInfos();
        for (Map<String, Object> m : infos.subList(1, infos.size())) {
            set.add(((String) m.get("class")).replace("*", ""));
        }
        return set;
    }
}
