/*
 * Runs integration schemas through DataCopyTask the way the host scheduler would. Each test builds
 * a DcFixture with mappings and a trigger. runTrigger() executes the task with the trigger id and
 * waits up to 30 seconds for the execution record. The assertions then read the execution state
 * and counters, that execution's log messages and the target table ordered by fnumber. Two tests
 * differ: one fakes a running execution to check that a second run is skipped, and the other
 * raises the task-success event directly on two self connections.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.dc.e.DataCopyEvent;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;

/**
 * 宿主调度执行启动方案：从源表按映射与值转换复制到目标表，执行实例记录结果；
 * 失败行按方案模式继续或中止、批量写入、按线程数上限并行、无许可的连接被拒绝、执行中的方案再次触发被忽略。
 */
public class DataCopyTaskTest extends HostTestBase {

    static DynamicObject runTrigger(DcFixture f) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // The only parameter the task receives is the trigger's primary key.
        params.put("trigger", f.trigger.getPkValue());
        new DataCopyTask().execute(RequestContext.get(), params);
        // Returns the execution record once its state is S, P, F or X.
        return f.awaitExecution(30000);
    }

    @Test
    public void scheduledTriggerCopiesRowsWithValueConversion() throws Exception {
        DcFixture f = new DcFixture();
        f.srcRow(1, "A01", "Apple", "x");
        f.srcRow(2, "A02", "Banana", "y");
        // Manual mapping rule M, filled below with x to X1 and y to Y2 and used for fcode.
        DynamicObject rule = f.rule("M", "mapping", null);
        DcFixture.mappingData(rule, "x", "X1");
        DcFixture.mappingData(rule, "y", "Y2");
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fname", "fname"),
                DcFixture.map("fid", "fid"), DcFixture.conv("fcode", "fcode", rule));
        f.trigger(1, 1);

        DynamicObject exe = runTrigger(f);
        // Log messages become the failure message, so a failed run shows why.
        assertEquals("S", exe.getString("state"), f.logMessages(exe.get("id")).toString());
        assertEquals(2, exe.getInt("success_count"));
        List<Map<String, Object>> rows = f.targetRows();
        assertEquals(2, rows.size());
        assertEquals("Apple", rows.get(0).get("fname"));
        // Apple's code x came out as X1 through the rule.
        assertEquals("X1", rows.get(0).get("fcode"));
        assertEquals("Y2", rows.get(1).get("fcode"));
    }

    /** 映射的固定值为 replace、rtrim 表达式：逗号后带空格的参数照样生效 */
    @Test
    public void replaceAndRtrimExpressionsAllowSpacesAfterCommas() throws Exception {
        DcFixture f = new DcFixture();
        f.srcRow(1, "A01", "Apple", null);
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                new Object[] { "fname", null, "#{replace(fnumber, 'A', 'B')}", null, null },
                new Object[] { "fcode", null, "#{rtrim(fnumber, 'X', '01')}", null, null });
        f.trigger(1, 1);
        DynamicObject exe = runTrigger(f);
        assertEquals("S", exe.getString("state"), f.logMessages(exe.get("id")).toString());
        List<Map<String, Object>> rows = f.targetRows();
        // replace turns A01 into B01.
        assertEquals("B01", rows.get(0).get("fname"));
        // Expected A: the trailing 01 of A01 was removed, so the arguments after the spaces were
        // applied.
        assertEquals("A", rows.get(0).get("fcode"));
    }

    /** 转换失败的行：失败时继续的方案记录失败日志、复制其余行、部分成功；其它方案中止并失败 */
    @Test
    public void failedConversionResumesOrBreaksByMode() throws Exception {
        DcFixture f = new DcFixture();
        // bad has no mapping entry, so converting row 1 fails, while x maps to X1.
        f.srcRow(1, "B01", "One", "bad");
        f.srcRow(2, "B02", "Two", "x");
        DynamicObject rule = f.rule("M", "mapping", null);
        DcFixture.mappingData(rule, "x", "X1");
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.conv("fcode", "fcode", rule));
        f.trigger(1, 1);
        DynamicObject exe = runTrigger(f);
        // ResumeOnError gives one failure, one success and state P; the failure log quotes the bad
        // value.
        assertEquals("P", exe.getString("state"));
        assertEquals(1, exe.getInt("failed_count"));
        assertEquals(1, exe.getInt("success_count"));
        List<String> logs = f.logMessages(exe.get("id"));
        assertTrue(logs.toString().contains("bad"), logs.toString());
        assertEquals(1, f.targetRows().size());

        // A second fixture reuses the same rule, which still maps only x.
        DcFixture g = new DcFixture();
        g.srcRow(1, "C01", "One", "bad");
        g.srcRow(2, "C02", "Two", "x");
        g.schema("BreakOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.conv("fcode", "fcode", rule));
        g.trigger(1, 1);
        exe = runTrigger(g);
        // BreakOnError makes the same failing row end the run in state F with nothing written, not
        // even row 2.
        assertEquals("F", exe.getString("state"));
        assertEquals(0, g.targetRows().size());
    }

    /** 启动方案的线程数上限：按该数目并行（各自批量）复制，全部行写入目标，执行实例记录线程数 */
    @Test
    public void triggerThreadBoundCopiesInParallel() throws Exception {
        DcFixture f = new DcFixture();
        // Builds 40 rows numbered T00 to T39; zero-padding keeps fnumber order equal to i.
        for (int i = 0; i < 40; i++) {
            f.srcRow(i, String.format("T%02d", i), "Row" + i, null);
        }
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fname", "fname"));
        // Batch size 4 and a thread bound of 3.
        f.trigger(4, 3);
        DynamicObject exe = runTrigger(f);
        assertEquals("S", exe.getString("state"), f.logMessages(exe.get("id")).toString());
        assertEquals(40, exe.getInt("success_count"));
        // The execution records the thread bound of 3.
        assertEquals(3, exe.getInt("thread_count"));
        List<Map<String, Object>> rows = f.targetRows();
        assertEquals(40, rows.size());
        // With fnumber ordering, index 39 is T39.
        assertEquals("Row39", rows.get(39).get("fname"));
    }

    /** 占用许可的连接（PostgreSQL）在宿主许可服务拒绝时不可用：执行失败，不写目标 */
    @Test
    public void connectionWithoutLicenceIsRefused() throws Exception {
        DcFixture f = new DcFixture();
        f.srcRow(1, "L01", "Licensed", null);
        DynamicObject pg = f.dataSource("P", "PostgreSQL");
        DynamicObject link = pg.getDynamicObject("dblink");
        // Connection details are saved on the link. The expected failure is the licence check, as
        // the log assertion below shows.
        link.set("server_ip", "127.0.0.1");
        link.set("server_port", "55432");
        link.set("sql_database", "isc_t2");
        link.set("user", "isc");
        link.set("password", "isc");
        SaveServiceHelper.save(new DynamicObject[] { link });
        // Replaces the self source before schema() is called, because schema() reads srcDs.
        f.srcDs = pg;
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"));
        f.trigger(1, 1);
        DynamicObject exe = runTrigger(f);
        assertEquals("F", exe.getString("state"));
        List<String> logs = f.logMessages(exe.get("id"));
        // Matches the log text that quotes the link number followed by the no-licence phrase.
        assertTrue(logs.toString().contains(link.getString("number") + "）”没有许可"), logs.toString());
        assertEquals(0, f.targetRows().size());
    }

    /** 目标单批量大小大于1：按批写入目标表，已存在的行（按候选键）更新，其余新增 */
    @Test
    public void batchModeUpsertsTargetRows() throws Exception {
        DcFixture f = new DcFixture();
        for (int i = 1; i <= 12; i++) {
            f.srcRow(i, String.format("U%02d", i), "New" + i, null);
        }
        // U01 is already in the target with fcode keep.
        DcFixture.sql("insert into " + f.tarTable + " values (1, 'U01', 'Old1', 'keep')");
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fname", "fname"));
        // Batch size 5 is above 1, so rows are written in batches; 12 rows do not divide evenly by
        // 5.
        f.trigger(5, 1);
        DynamicObject exe = runTrigger(f);
        assertEquals("S", exe.getString("state"), f.logMessages(exe.get("id")).toString());
        assertEquals(12, exe.getInt("success_count"));
        List<Map<String, Object>> rows = f.targetRows();
        assertEquals(12, rows.size());
        // Row 1 was updated through its key: fname was replaced, and fcode kept its value because
        // fcode is not mapped.
        assertEquals("New1", rows.get(0).get("fname"));
        assertEquals("keep", rows.get(0).get("fcode"));
    }

    /** 启动方案已有正在执行的实例时，本次定时执行被忽略：生成忽略状态的执行实例与说明日志 */
    @Test
    public void runWhileRunningIsOmitted() throws Exception {
        DcFixture f = new DcFixture();
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"));
        f.trigger(1, 1);
        // Creates an execution record without running it.
        DynamicObject running = DataCopyTask.create(f.trigger, null, DataCopyTask.InitType.MANUAL);
        // Setting state R marks that execution as running.
        DcFixture.sql("update t_isc_data_copy_execution set fstate = 'R' where fid = ?", running.getLong("id"));
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("trigger", f.trigger.getPkValue());
        // Executed without waiting, because this run is expected to be skipped.
        new DataCopyTask().execute(RequestContext.get(), params);
        List<Map<String, Object>> exes = DcFixture.rows(
                "select fid, fstate from t_isc_data_copy_execution where fdata_copy_trigger = ? order by fcreatetime",
                f.trigger.getLong("id"));
        // Both executions exist, and the skipped one was created last.
        assertEquals(2, exes.size(), exes.toString());
        assertEquals("I", exes.get(1).get("fstate"));
        List<String> logs = f.logMessages(exes.get(1).get("fid"));
        assertEquals(1, logs.size());
        // Its single log entry has state N.
        assertTrue(logs.get(0).startsWith("N:"), logs.toString());
    }

    /** 任务结束事件：方案没有事件处理器时也释放源、目标连接 */
    @Test
    public void taskEndClosesConnectionsWithoutEventHandlers() throws Exception {
        DcFixture f = new DcFixture();
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"));
        SelfConnection src = new SelfConnection();
        SelfConnection tar = new SelfConnection();
        DataCopyParam param = new DataCopyParam(f.schema, new JdbcConnectionWrapper(src, new SelfConnectionFactory(), null),
                new JdbcConnectionWrapper(tar, new SelfConnectionFactory(), null));
        // Raised with null extra arguments; nothing else in the test closes the connections.
        DataCopyEvent.Type.OnTaskSuccess.raiseEvent(param, null, null, null);
        // Both connections must be closed by the event alone.
        assertTrue(src.isClosed() && tar.isClosed());
    }
}
