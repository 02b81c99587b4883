package kd.isc.iscb.platform.core.solution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;

/**
 * 从云端方案中心更新方案列表（本机模拟云端接口）：新方案保存到本地；云端报错时任务失败并说明原因。
 */
public class UpdateCloudSolutionJobTest extends HostTestBase {

    static HttpServer cloud;
    static volatile List<Map<String, Object>> solutions = new ArrayList<Map<String, Object>>();
    static volatile boolean broken;
    static final List<String> queries = new ArrayList<String>();

    @BeforeAll
    static void startCloud() throws Exception {
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", UpdateCloudSolutionJobTest::handle);
        cloud.start();
        DeleteServiceHelper.delete("iscr_app_apply", new QFilter[0]);
        DynamicObject apply = BusinessDataServiceHelper.newDynamicObject("iscr_app_apply");
        apply.set("status", "B");
        apply.set("tenantid", "isc");
        apply.set("accountid", "1");
        apply.set("number", "t6app");
        apply.set("publickey", "t6key");
        apply.set("server_url", "http://127.0.0.1:" + cloud.getAddress().getPort());
        SaveServiceHelper.save(new DynamicObject[] {apply});
    }

    @AfterAll
    static void stopCloud() {
        cloud.stop(0);
    }

    static void handle(HttpExchange ex) throws java.io.IOException {
        String uri = ex.getRequestURI().toString();
        synchronized (queries) {
            queries.add(uri);
        }
        Map<String, Object> res = new LinkedHashMap<String, Object>();
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        List<Map<String, Object>> rows = Collections.emptyList();
        if (uri.contains("query_solution_list") && uri.contains("pageNo=1")) {
            rows = solutions;
        }
        data.put("rows", rows);
        res.put("status", !broken);
        res.put("data", data);
        if (broken) {
            res.put("message", "t6 cloud down");
        }
        byte[] out = JSON.toJSONString(res).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    @Test
    public void newCloudSolutionIsSavedLocally() throws Exception {
        long id = System.nanoTime();
        Map<String, Object> s = new LinkedHashMap<String, Object>();
        s.put("id", id);
        s.put("number", "t6cloud_" + id);
        s.put("name", "云方案" + id);
        s.put("version", "20250101-1");
        s.put("status", "C");
        solutions = Collections.singletonList(s);
        broken = false;

        long job = JobEngine.submit(new UpdateCloudSolutionJob("t6 cloud", "update_solution_list"));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(job), CheckHealthJobTest.remark(job));
        assertTrue(CheckHealthJobTest.remark(job).startsWith("成功：1"), CheckHealthJobTest.remark(job));
        DynamicObject local = BusinessDataServiceHelper.loadSingle(id, "isc_solution_center_m");
        assertEquals("t6cloud_" + id, local.getString("number"));
        assertEquals("20250101-1", local.getString("version"));
        synchronized (queries) {
            assertTrue(queries.stream().anyMatch(q -> q.contains("signature=") && q.contains("appId=t6app")), queries.toString());
        }
    }

    @Test
    public void cloudErrorFailsTheJob() throws Exception {
        broken = true;
        try {
            long job = JobEngine.submit(new UpdateCloudSolutionJob("t6 cloud down", "update_solution_list"));
            assertEquals(JobState.FAILED, CheckHealthJobTest.await(job));
            assertTrue(CheckHealthJobTest.remark(job).contains("t6 cloud down"),
                    CheckHealthJobTest.remark(job));
        } finally {
            broken = false;
        }
    }
}
