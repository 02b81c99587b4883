/*
 * Builds a data-copy fixture with one source row and a schema keyed on fnumber, then enables a
 * cron every 2 seconds for its trigger. The expiry is set one second after the next firing time.
 * awaitExecution waits up to 30 s for an execution record, and the copied target row is then
 * checked.
 */
package kd.isc.iscb.platform.core.startjob;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.quartz.CronExpression;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;

/**
 * 启动方案的定时执行：启用定时计划后，后台任务到点执行该启动方案，把源数据复制到目标。
 */
public class TriggerCronJobTest extends HostTestBase {

    @Test
    public void timerRunsTheTrigger() throws Exception {
        DcFixture f = new DcFixture();
        f.srcRow(1, "C01", "Timed", null);
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fid", "fid"),
                DcFixture.map("fname", "fname"));
        f.trigger(1, 1);
        String cron = "0/2 * * * * ?";
        // Quartz computes the next firing time, so the expiry can be placed one second after it
        // and leave a window for the scheduled run.
        Date first = new CronExpression(cron).getNextValidTimeAfter(new Date());
        CronJobUtil.enable(Const.ISC_DATA_COPY_TRIGGER, cron, null, new Timestamp(first.getTime() + 1000),
                f.trigger.getLong("id"), "t2 timer", 1L);

        DynamicObject exe = f.awaitExecution(30000);
        assertEquals("S", exe.getString("state"));
        assertEquals("Timed", f.targetRows().get(0).get("fname"));
    }
}
