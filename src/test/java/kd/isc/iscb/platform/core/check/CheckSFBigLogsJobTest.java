/*
 * Publishes two minimal flows and inserts one process instance for each released version, with
 * fcontext_tag filled to a chosen length. It runs CheckSFBigLogsJob through JobEngine and waits
 * for it with the CheckHealthJobTest helpers. It then parses the JSON content of check log row 1.
 * The large flow must map to its content length, the small one must be absent, and the job remark
 * must mention "20M".
 */
package kd.isc.iscb.platform.core.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.misc.Json;

/**
 * 服务流程大日志扫描：内容超过20M字节的流程实例按流程记入检测日志，小的不记。
 */
public class CheckSFBigLogsJobTest extends HostTestBase {

    /** 发布一个流程，给它的已发布版本记一个内容长度为 size 的实例，返回流程ID */
    static long flowWithInstance(int size) {
        // The smallest flow that can be saved and released: a manual start linked straight to the
        // end.
        SfFixture f = new SfFixture();
        f.node("start", "ManualStarter");
        f.node("end", "End");
        f.link("start", "end", null);
        long flowId = f.save();
        ServiceFlowHelper.release(f.number);
        // The instance has to point at the released version's id, which exists only after release.
        long released = ServiceFlowParser.findReleasedFlowId(flowId);
        // repeat('x', ?) builds the content inside the database, so the 20000001-character value
        // is never built in Java.
        DB.execute(DBRoute.of("ISCB"), "INSERT INTO t_isc_sf_proc_inst (fid, freleased_flow, fstate, fcreated_time, fmodified_time, fcontext_tag) "
                + "VALUES (?, ?, 'Complete', ?, ?, repeat('x', ?))", new Object[] {DB.genLongId("t_isc_sf_proc_inst"), released,
                        new Timestamp(System.currentTimeMillis()), new Timestamp(System.currentTimeMillis()), size});
        return flowId;
    }

    @Test
    public void bigInstancesAreReportedByFlow() throws Exception {
        // 20000001 is one byte over 20,000,000; the second flow's 100 bytes stays under the
        // threshold.
        long bigFlow = flowWithInstance(20000001);
        long smallFlow = flowWithInstance(100);

        long id = JobEngine.submit(new CheckSFBigLogsJob("t6 big logs", "{}"));
        // await returns the job's final state, and the remark becomes the failure message if it
        // isn't COMPLETE.
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(id), CheckHealthJobTest.remark(id));
        // The log content is a JSON object keyed by flow id as a string, with content length as
        // the value.
        Map<?, ?> found = (Map<?, ?>) Json.toObject(
                CheckHealthJobTest.column("SELECT fcontent FROM t_isc_check_log WHERE fid = 1").get(0));
        assertEquals(20000001L, ((Number) found.get(String.valueOf(bigFlow))).longValue());
        assertFalse(found.containsKey(String.valueOf(smallFlow)));
        assertTrue(CheckHealthJobTest.remark(id).contains("20M"));
    }
}
