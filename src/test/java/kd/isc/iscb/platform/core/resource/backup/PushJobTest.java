/*
 * Tests resource backup to a Git repository against a local HTTP server started with a fixed token
 * and project path. One config row, written before all tests, points the backup at that server.
 * Each test builds a backup task row for a resource and runs jobs through JobEngine, waiting with
 * CheckHealthJobTest.await. The first test pushes a service flow, deletes it, pulls it into an
 * import bill and imports it back. The second stores a wrong token, expects the push to fail with
 * the invalid-token remark, and restores the token in a finally block.
 */
package kd.isc.iscb.platform.core.resource.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.platform.core.sf.SfFixture;
import kd.isc.iscb.util.misc.Json;
import stubs.gitlab.GitLabServer;

/**
 * 资源备份到 Git 仓库（GitLab 的替身 stubs.gitlab.GitLabServer）：推送服务流程，删掉后拉回并导入即恢复；令牌不对时备份失败。
 */
public class PushJobTest extends HostTestBase {

    /**
     * Shared by both tests: started once before them and stopped after, so its port stays the one
     * written into the config row.
     */
    static HttpServer gitlab;
    /**
     * The server and the config get the same token; wrongTokenFailsTheBackup expects any other
     * value to be rejected.
     */
    static final String TOKEN = "t6-token";

    @BeforeAll
    static void startGitlab() throws Exception {
        gitlab = GitLabServer.start(0, TOKEN, "isc/backup");
        // Clears every config row (empty filter array), so the single row saved below is the one
        // that loadSingle with an empty filter finds later.
        DeleteServiceHelper.delete("isc_res_backup_git_cfg", new QFilter[0]);
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("isc_res_backup_git_cfg");
        // Port 0 is passed to start, so the actual port is read back from the server address
        // rather than assumed.
        cfg.set("domain", "http://127.0.0.1:" + gitlab.getAddress().getPort());
        cfg.set("project_id", "isc/backup");
        cfg.set("private_token", TOKEN);
        cfg.set("branch", "main");
        SaveServiceHelper.save(new DynamicObject[] {cfg});
    }

    @AfterAll
    static void stopGitlab() {
        // Zero delay, so the server stops without waiting for open exchanges.
        gitlab.stop(0);
    }

    /** 宿主的业务对象类型（bos_objecttype）：主键是实体编码 */
    public static DynamicObject objectType(String entity) {
        // The lookup is by primary key, which for bos_objecttype is the entity code; the row is
        // created only when absent, so repeated calls for one entity reuse a single record.
        DynamicObject t = BusinessDataServiceHelper.loadSingleFromCache(entity, "bos_objecttype");
        if (t == null) {
            t = BusinessDataServiceHelper.newDynamicObject("bos_objecttype");
            t.set("id", entity);
            t.set("number", entity);
            t.set("name", entity);
            SaveServiceHelper.save(new DynamicObject[] {t});
        }
        return t;
    }

    static long backupTask(DynamicObject res) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("isc_res_backup_task");
        // One entry row describes the resource: number, name, primary key as text, and the object
        // type row for its entity name.
        DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
        row.set("res_number", res.getString("number"));
        row.set("res_name", res.getString("name"));
        row.set("res_pk", String.valueOf(res.getPkValue()));
        row.set("res_type", objectType(res.getDataEntityType().getName()));
        SaveServiceHelper.save(new DynamicObject[] {task});
        // The id is read after save and becomes taskId in the PushJob JSON parameter.
        return task.getLong("id");
    }

    static JobState run(kd.isc.iscb.platform.core.job.Job job) throws InterruptedException {
        // Blocks in CheckHealthJobTest.await until the submitted job reaches its final state,
        // which is returned for the assertion.
        return CheckHealthJobTest.await(JobEngine.submit(job));
    }

    @Test
    public void pushedServiceFlowIsPulledBackAndRestored() throws Exception {
        SfFixture f = new SfFixture();
        f.node("start", "ManualStarter");
        f.node("end", "End");
        f.link("start", "end", null);
        // Adds an input variable and an object variable, so the backed-up flow also has variable
        // rows with a schema reference, not only a diagram.
        f.var("n", "string", true, false, null).objVar("o", SfFixture.selfSchema());
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(f.save(), "isc_service_flow");
        long taskId = backupTask(flow);
        // The parameter is raw JSON text; for example, taskId 42 gives
        // {"taskId":42,"remark":"t6"}.
        assertEquals(JobState.COMPLETE, run(new PushJob("t6 push", "{\"taskId\":" + taskId + ",\"remark\":\"t6\"}")));
        // A successful push leaves a push URL on the task row; the check only needs the project
        // path to appear in it.
        assertTrue(BusinessDataServiceHelper.loadSingle(taskId, "isc_res_backup_task").getString("push_url").contains("isc/backup"));
        // Deletes the flow, so its later presence can only come from the pull and import.
        DeleteServiceHelper.delete("isc_service_flow", new QFilter[] {new QFilter("id", "=", flow.getPkValue())});

        // nanoTime gives a fresh bill id, so rows left in t_iscb_dts_imp_mrs2 by earlier runs
        // don't match the query below.
        long billId = System.nanoTime();
        Map<String, Object> pull = new LinkedHashMap<String, Object>();
        pull.put("billId", billId);
        Map<String, String> item = new LinkedHashMap<String, String>();
        item.put("entity", "isc_service_flow");
        item.put("pk", String.valueOf(flow.getPkValue()));
        // pullData is a list of entity and primary key pairs; here it holds only the deleted flow.
        pull.put("pullData", Collections.singletonList(item));
        assertEquals(JobState.COMPLETE, run(new PullJob("t6 pull", Json.toString(pull))));
        // The pull must leave exactly one row for this bill, and that row must hold the flow
        // number.
        assertEquals(Collections.singletonList(f.number), CheckHealthJobTest.column("SELECT fnumber FROM t_iscb_dts_imp_mrs2 WHERE fid = ?", billId));
        // The import reads the bill that the pull filled, so it has to run after PullJob has
        // completed.
        assertEquals(JobState.COMPLETE, run(new FileResourceImportJob(billId, "t6 restore")));
        assertTrue(QueryServiceHelper.exists("isc_service_flow", new QFilter[] {new QFilter("number", "=", f.number)}));
    }

    @Test
    public void wrongTokenFailsTheBackup() throws Exception {
        // Loads the single config row written in startGitlab.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("isc_res_backup_git_cfg", new QFilter[0]);
        cfg.set("private_token", "bad");
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        try {
            // Any resource will do here; a metadata schema built by another test's helper is used.
            long taskId = backupTask(kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilderTest.schema());
            long jobId = JobEngine.submit(new PushJob("t6 push bad", "{\"taskId\":" + taskId + "}"));
            // Submit and await are separate here so the job id is still available for reading its
            // remark.
            assertEquals(JobState.FAILED, CheckHealthJobTest.await(jobId));
            // The remark must contain the message that the access token is invalid; the full
            // remark is the assertion message.
            assertTrue(CheckHealthJobTest.remark(jobId).contains("访问令牌不合法"),
                    CheckHealthJobTest.remark(jobId));
        } finally {
            // The token is restored even when an assertion fails, because the config row is shared
            // with the other test and test order is not fixed.
            cfg.set("private_token", TOKEN);
            SaveServiceHelper.save(new DynamicObject[] {cfg});
        }
    }
}
