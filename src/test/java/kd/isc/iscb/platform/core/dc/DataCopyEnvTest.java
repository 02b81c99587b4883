/*
 * Runs the tasks scheduled at startup once, in the test thread. While they run, a temporary
 * handler on the root java.util.logging logger collects every SEVERE record and every
 * WARNING-or-above record that carries an exception. The test passes only if nothing was collected
 * and a service record numbered IscServiceDispatcher exists after registration.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.api.DcTriggerApiDispatcher;
import kd.isc.iscb.platform.core.api.IntegrateObjectApiDispatcher;
import kd.isc.iscb.platform.core.api.IntegrateSchemaApiDispatcher;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.connector.ischub.job.EventLogCleaner;
import kd.isc.iscb.platform.core.job.CheckIfSystemIsBusy;
import kd.isc.iscb.platform.core.job.JobNotifier;
import kd.isc.iscb.platform.core.job.c.JobMutexLoader;
import kd.isc.iscb.platform.core.job.c.JobServerCleaner;
import kd.isc.iscb.platform.core.job.c.JobServerMonitor;
import kd.isc.iscb.platform.core.job.c.JobServerState;
import kd.isc.iscb.platform.core.job.pbc.PbcInstCleaner;
import kd.isc.iscb.platform.core.task.Task;

/**
 * 集成云启动时计划的各项任务（监控、后台任务引擎的服务器状态与互斥锁、清理、接口注册）执行时不出错。
 */
public class DataCopyEnvTest extends HostTestBase {

    @Test
    public void bootTasksRunWithoutErrors() {
        final List<String> errors = new ArrayList<String>();
        Handler h = new Handler() {
            @Override
            public void publish(LogRecord r) {
                // Levels are compared by intValue. A warning without a throwable is tolerated; any
                // SEVERE record counts.
                if (r.getLevel().intValue() >= Level.SEVERE.intValue()
                        || (r.getLevel().intValue() >= Level.WARNING.intValue() && r.getThrown() != null)) {
                    // Stores the raw, unformatted message with the throwable's toString appended,
                    // or null if there is none.
                    errors.add(r.getLoggerName() + ": " + r.getMessage() + " " + r.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger root = Logger.getLogger("");
        // A handler on the root logger receives records from every logger that propagates to its
        // parents.
        root.addHandler(h);
        try {
            // 环境初始化任务（DataCopyEnv）本身已在启动时执行（消息订阅不能重复），这里执行它计划的后续任务和启动计划的其余任务
            Task[] tasks = {new DataCopyTaskMonitor("1"), new EventLogCleaner("1"),
                    new ServiceFlowProcessInstMonitor("1"), new DataBaseLinkStateMonitor("1"), new JobServerState(),
                    new JobServerMonitor(), new JobMutexLoader(), new JobServerCleaner(), new PbcInstCleaner(),
                    new DataStreamCleanerTask(), new CheckIfSystemIsBusy(), new JobNotifier()};
            // Each task runs synchronously through run(), so anything it logs is collected before
            // the assertion.
            for (Task t : tasks) {
                t.run();
            }
            // 环境初始化稍后执行的注册任务
            DataCopyEnv.registerIscServiceApi();
            // Each dispatcher registers its own open API services.
            IntegrateSchemaApiDispatcher.registerApiService();
            IntegrateObjectApiDispatcher.registerApiService();
            DcTriggerApiDispatcher.registerApiService();
            LicenseCache.asyncRefreshTenant();
        } finally {
            // Removed in finally, so the handler never outlives the test, even when a task throws.
            root.removeHandler(h);
        }
        // Comparing against an empty list prints every collected message when it fails.
        assertEquals(new ArrayList<String>(), errors);
        // Registration must have left a service record numbered IscServiceDispatcher.
        assertNotNull(BusinessDataServiceHelper.loadSingle("open_apiservice", "id",
                new QFilter[] {new QFilter("number", "=", "IscServiceDispatcher")}));
    }
}
