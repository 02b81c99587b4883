package kd.isc.iscb.platform.core.resource.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.util.misc.Json;

/**
 * 资源备份到 Git 仓库（本机模拟 GitLab 文件接口）：推送资源 dts 文件，再拉回为导入记录；令牌不对时备份失败。
 */
public class PushJobTest extends HostTestBase {

    static HttpServer gitlab;
    /** 仓库里的文件：编码后的路径 -> 内容 */
    static final Map<String, String> files = new ConcurrentHashMap<String, String>();
    static final String TOKEN = "t6-token";

    @BeforeAll
    static void startGitlab() throws Exception {
        gitlab = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gitlab.createContext("/api/v4/projects/", PushJobTest::handle);
        gitlab.start();
        DeleteServiceHelper.delete("isc_res_backup_git_cfg", new QFilter[0]);
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("isc_res_backup_git_cfg");
        cfg.set("domain", "http://127.0.0.1:" + gitlab.getAddress().getPort());
        cfg.set("project_id", "isc/backup");
        cfg.set("private_token", TOKEN);
        cfg.set("branch", "main");
        SaveServiceHelper.save(new DynamicObject[] {cfg});
    }

    @AfterAll
    static void stopGitlab() {
        gitlab.stop(0);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        int code = 200;
        String body = "";
        if (!TOKEN.equals(ex.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
            code = 401;
            body = "{\"message\":\"401 Unauthorized\"}";
        } else if (path.endsWith("/raw")) {
            String key = path.substring(0, path.length() - 4);
            body = files.get(key);
            if (body == null) {
                code = 404;
                body = "{\"message\":\"404 File Not Found\"}";
            }
        } else if ("POST".equals(method) || "PUT".equals(method)) {
            byte[] in = read(ex.getRequestBody());
            files.put(path, JSON.parseObject(new String(in, StandardCharsets.UTF_8)).getString("content"));
            code = "POST".equals(method) ? 201 : 200;
            body = "{}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        }
        ex.close();
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** 宿主的业务对象类型（bos_objecttype）：主键是实体编码 */
    public static DynamicObject objectType(String entity) {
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
        DynamicObject row = task.getDynamicObjectCollection("entryentity").addNew();
        row.set("res_number", res.getString("number"));
        row.set("res_name", res.getString("name"));
        row.set("res_pk", String.valueOf(res.getPkValue()));
        row.set("res_type", objectType(res.getDataEntityType().getName()));
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task.getLong("id");
    }

    static JobState run(kd.isc.iscb.platform.core.job.Job job) throws InterruptedException {
        return CheckHealthJobTest.await(JobEngine.submit(job));
    }

    @Test
    public void pushedResourceCanBePulledBack() throws Exception {
        DynamicObject ms = kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilderTest.schema();
        long taskId = backupTask(ms);
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("taskId", taskId);
        p.put("remark", "t6 backup");
        assertEquals(JobState.COMPLETE, run(new PushJob("t6 push", Json.toString(p))));

        String stored = null;
        for (Map.Entry<String, String> e : files.entrySet()) {
            if (e.getKey().contains(String.valueOf(ms.getPkValue()))) {
                stored = e.getValue();
            }
        }
        assertTrue(stored != null && stored.contains(ms.getString("number")), String.valueOf(files.keySet()));
        assertTrue(BusinessDataServiceHelper.loadSingle(taskId, "isc_res_backup_task").getString("push_url").contains("isc/backup"));

        long billId = System.nanoTime();
        Map<String, Object> pull = new LinkedHashMap<String, Object>();
        pull.put("billId", billId);
        Map<String, String> item = new LinkedHashMap<String, String>();
        item.put("entity", "isc_metadata_schema");
        item.put("pk", String.valueOf(ms.getPkValue()));
        pull.put("pullData", Collections.singletonList(item));
        assertEquals(JobState.COMPLETE, run(new PullJob("t6 pull", Json.toString(pull))));
        List<String> main = CheckHealthJobTest.column("SELECT fnumber FROM t_iscb_dts_imp_mrs2 WHERE fid = ?", billId);
        List<String> ref = CheckHealthJobTest.column("SELECT fnumber FROM t_iscb_dts_imp_rrs2 WHERE fid = ?", billId);
        assertEquals(Collections.singletonList(ms.getString("number")), main);
        assertEquals(Collections.singletonList(ms.getDynamicObject("group").getString("number")), ref);

        // 拉回的记录导入：本地删掉的资源恢复，已存在的引用资源忽略
        DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] {new QFilter("id", "=", ms.getPkValue())});
        assertEquals(JobState.COMPLETE, run(new FileResourceImportJob(billId, "t6 restore")));
        assertEquals(ms.getString("number"), BusinessDataServiceHelper.loadSingle(ms.getPkValue(), "isc_metadata_schema").getString("number"));
        assertEquals(Collections.singletonList("SUCCESS"), CheckHealthJobTest.column("SELECT fstate FROM t_iscb_dts_imp_mrs2 WHERE fid = ?", billId));
    }

    @Test
    public void wrongTokenFailsTheBackup() throws Exception {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle("isc_res_backup_git_cfg", new QFilter[0]);
        cfg.set("private_token", "bad");
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        try {
            long taskId = backupTask(kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilderTest.schema());
            long jobId = JobEngine.submit(new PushJob("t6 push bad", "{\"taskId\":" + taskId + "}"));
            assertEquals(JobState.FAILED, CheckHealthJobTest.await(jobId));
            assertTrue(CheckHealthJobTest.remark(jobId).contains("访问令牌不合法"),
                    CheckHealthJobTest.remark(jobId));
        } finally {
            cfg.set("private_token", TOKEN);
            SaveServiceHelper.save(new DynamicObject[] {cfg});
        }
    }
}
