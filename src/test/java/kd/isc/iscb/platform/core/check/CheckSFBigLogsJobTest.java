package kd.isc.iscb.platform.core.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务流程大日志扫描：内容超过20M字节的流程实例按流程记入检测日志，小的不记。
 */
public class CheckSFBigLogsJobTest extends HostTestBase {

    @Test
    public void bigInstancesAreReportedByFlow() throws Exception {
        SfFixture big = new SfFixture();
        big.node("start", "ManualStarter");
        big.node("end", "End");
        big.link("start", "end", null);
        long bigFlow = big.save();
        ServiceFlowHelper.release(big.number);
        long bigInst = ServiceFlowHelper.start(big.number, Arrays.<Object> asList());
        assertEquals("Complete", SfFixture.waitState(bigInst));
        DB.execute(DBRoute.of("ISCB"), "UPDATE t_isc_sf_proc_inst SET fcontext_tag = repeat('x', 20000001) WHERE fid = ?",
                new Object[] {bigInst});

        SfFixture small = new SfFixture();
        small.node("start", "ManualStarter");
        small.node("end", "End");
        small.link("start", "end", null);
        long smallFlow = small.save();
        ServiceFlowHelper.release(small.number);
        assertEquals("Complete", SfFixture.waitState(ServiceFlowHelper.start(small.number, Arrays.<Object> asList())));

        long id = JobEngine.submit(new CheckSFBigLogsJob("t6 big logs", "{}"));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(id), JobEngine.getProgress(id, false).getDescription());
        Map<?, ?> found = (Map<?, ?>) Json.toObject(
                CheckHealthJobTest.column("SELECT fcontent FROM t_isc_check_log WHERE fid = 1").get(0));
        assertEquals(20000001L, ((Number) found.get(String.valueOf(bigFlow))).longValue());
        assertFalse(found.containsKey(String.valueOf(smallFlow)));
        assertTrue(JobEngine.getProgress(id, false).getDescription().contains("20M"));
    }
}
