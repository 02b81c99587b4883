/*
 * Starts a local HTTP server from CloudSolutionCenter that serves JSON rows from a temp directory,
 * and registers an iscr_app_apply record pointing at its port. Each test submits one update job
 * and checks its final state and what it saved. ID is the pk and the number suffix in all three
 * served entities, so loading by ID finds the rows the jobs wrote. wrongSignatureIsRefused changes
 * the stored public key and restores it in finally, so the other tests can still authenticate
 * against the server.
 */
package kd.isc.iscb.platform.core.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.UpdateCloudWhiteListJob;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import stubs.cloud.CloudSolutionCenter;

/**
 * 从云端方案中心（替身 stubs.cloud.CloudSolutionCenter）更新方案、连接类型与白名单；签名不对时云端拒绝，任务以自己的话失败。
 */
public class UpdateCloudSolutionJobTest extends HostTestBase {

    /**
     * Shared by all tests: started once before them and stopped once after.
     */
    static HttpServer cloud;
    /**
     * nanoTime gives each run fresh ids, so rows saved by earlier runs do not satisfy the loads.
     */
    static final long ID = System.nanoTime();

    @BeforeAll
    static void startCloud() throws Exception {
        File dir = Files.createTempDirectory("isc-cloud").toFile();
        // One file per entity, named after the entity, holding a one-element JSON array.
        write(dir, "isc_solution_center", "{id:" + ID + ",number:'t6cloud_" + ID + "',name:'云方案',version:'20250101-1',status:'C'}");
        write(dir, "isc_connection_type", "{id:" + ID + ",number:'t6cn_" + ID + "',name:'云连接类型',enable:'1'}");
        // The sign value cannot verify, so the white-list test expects this row to end up INVALID
        // and unlicensed.
        write(dir, "isc_white_list", "{id:" + ID + ",number:'t6wl_" + ID + "',type:'isc_service_flow',spk:'" + ID + "',hash:'abc',sign:'forged'}");
        // Port 0 lets the system pick a free port; the app number and key must match the apply
        // record saved below.
        cloud = CloudSolutionCenter.start(0, dir, "t6app", "t6key");
        // All existing apply records are removed, so the unfiltered loadSingle in
        // wrongSignatureIsRefused finds only this one.
        DeleteServiceHelper.delete("iscr_app_apply", new QFilter[0]);
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("iscr_app_apply");
        apply.set("status", "B");
        apply.set("tenantid", "isc");
        apply.set("accountid", "1");
        apply.set("number", "t6app");
        apply.set("publickey", "t6key");
        // The URL uses the port the server actually bound.
        apply.set("server_url", "http://127.0.0.1:" + cloud.getAddress().getPort());
        SaveServiceHelper.save(new DynamicObject[] {apply});
    }

    static void write(File dir, String entity, String row) throws Exception {
        // The row literals use unquoted keys and single quotes; fastjson parses them and
        // re-serializes them so the file holds standard JSON.
        Files.write(new File(dir, entity + ".json").toPath(), JSON.toJSONString(JSON.parseArray("[" + row + "]")).getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop(0);
    }

    /**
     * Returns the job id so callers can read the remark after the state check.
     */
    static long run(Job job, JobState expected) throws InterruptedException {
        long id = JobEngine.submit(job);
        assertEquals(expected, CheckHealthJobTest.await(id), CheckHealthJobTest.remark(id));
        return id;
    }

    @Test
    public void cloudSolutionIsSavedLocally() throws Exception {
        long job = run(new UpdateCloudSolutionJob("t6 cloud", "update_solution_list"), JobState.COMPLETE);
        // The remark begins with a success count of 1 for the single served solution.
        assertTrue(CheckHealthJobTest.remark(job).startsWith("成功：1"), CheckHealthJobTest.remark(job));
        DynamicObject local = BusinessDataServiceHelper.loadSingle(ID, "isc_solution_center_m");
        assertEquals("t6cloud_" + ID, local.getString("number"));
        assertEquals("20250101-1", local.getString("version"));
    }

    @Test
    public void wrongSignatureIsRefused() throws Exception {
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", new QFilter[0]);
        apply.set("publickey", "wrong");
        SaveServiceHelper.save(new DynamicObject[] {apply});
        try {
            // With the wrong key the job is expected to fail, and its remark should hold both the
            // verification message and the authentication message.
            long job = run(new UpdateCloudSolutionJob("t6 cloud bad", "update_solution_list"), JobState.FAILED);
            String remark = CheckHealthJobTest.remark(job);
            assertTrue(remark.contains("校验获取的云端数据失败") && remark.contains("认证信息不正确"), remark);
        } finally {
            apply.set("publickey", "t6key");
            SaveServiceHelper.save(new DynamicObject[] {apply});
        }
    }

    @Test
    public void cloudConnectionTypeIsSaved() throws Exception {
        // The connection-type job gets an empty parameter string.
        run(new UpdateCloudCnTypeJob("t6 cn type", ""), JobState.COMPLETE);
        assertEquals("t6cn_" + ID, BusinessDataServiceHelper.loadSingle(ID, "isc_connection_type").getString("number"));
    }

    @Test
    public void cloudWhiteListWithoutValidSignIsInvalid() throws Exception {
        run(new UpdateCloudWhiteListJob("t6 white list", ""), JobState.COMPLETE);
        // A row whose sign fails verification grants no license for its type and spk.
        assertFalse(IscLicenseUtil.resHasLicense("isc_service_flow", ID));
        assertEquals("INVALID", BusinessDataServiceHelper.loadSingle(ID, "isc_white_list").getString("state"));
    }
}
