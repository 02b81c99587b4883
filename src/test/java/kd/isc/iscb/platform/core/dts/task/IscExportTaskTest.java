/*
 * Drives the export task through the host schedule manager and checks the files it produces.
 * runExport dispatches a job and waits for it to end; download takes the result URL, splits its
 * query and reads the bytes back from the temp file cache; schemaWithSource saves a data source
 * and a metadata schema that points to it, so each export has a dependency to carry. The first
 * test deletes the exported schema and imports the dts text back; the second checks the zip
 * entries and that an unknown operation makes the task fail.
 */
package kd.isc.iscb.platform.core.dts.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.imp.ImportResourceUtil;

/**
 * 集成资源导出（宿主调度任务）：dts 文件带依赖资源，可再导入；zip 包每个资源一个 dts；不支持的操作失败。
 */
public class IscExportTaskTest extends HostTestBase {

    /**
     * Dispatches an IscExportTask job and waits up to 300 rounds of 50 ms, about 15 seconds, while
     * the task info reports no end; the info is returned even if the task is still running, so
     * callers assert the status themselves.
     */
    static TaskInfo runExport(Map<String, Object> params) throws InterruptedException {
        JobInfo job = new JobInfo();
        job.setId("t6-export");
        job.setTaskClassname(IscExportTask.class.getName());
        job.setParams(params);
        ScheduleManager sm = ServiceFactory.getService(ScheduleManager.class);
        String taskId = sm.dispatch(job);
        TaskInfo info = sm.queryTask(taskId);
        for (int i = 0; i < 300 && !info.isTaskEnd(); i++) {
            Thread.sleep(50);
        }
        return info;
    }

    /** 读回临时文件缓存里下载地址对应的内容 */
    public static byte[] download(String url) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        // Splits the query on & and each pair at its first =, so a value may contain further =
        // signs; values are kept as written, without URL decoding, and a pair without = makes
        // indexOf return -1 and substring throw.
        for (String kv : new URL(url).getQuery().split("&")) {
            q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        // The configKey and id taken from the query select the entry in the common temp file
        // cache.
        TempFileCacheDownloadable cache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (InputStream in = cache.get(q.get("configKey"), q.get("id")).getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns 0 or less; try-with-resources closes the
            // stream even if copying fails.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static DynamicObject[] schemaWithSource() {
        // A nanoTime prefix keeps numbers unique across calls, e.g. t6_123 gives t6_123_ds and
        // t6_123_ms.
        String n = "t6_" + System.nanoTime();
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
        ds.set("number", n + "_ds");
        ds.set("name", n + "_ds");
        // The source is saved first so the schema's group can point to a stored record.
        SaveServiceHelper.save(new DynamicObject[] {ds});
        DynamicObject ms = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        ms.set("number", n + "_ms");
        ms.set("name", n + "_ms");
        ms.set("full_name", n + "_ms");
        ms.set("type", "TABLE");
        ms.set("group", ds);
        // A single property, code of type STRING, is added; the import test later checks that it
        // survives the round trip.
        DynamicObject p = ms.getDynamicObjectCollection("prop_entryentity").addNew();
        p.set("prop_name", "code");
        p.set("prop_label", "Code");
        p.set("data_type", "STRING");
        SaveServiceHelper.save(new DynamicObject[] {ms});
        // Index 0 is the data source and index 1 the schema; callers rely on this order.
        return new DynamicObject[] {ds, ms};
    }

    /**
     * Builds the task parameters from the operation key, the entity type and the primary keys;
     * LinkedHashMap keeps the insertion order.
     */
    static Map<String, Object> params(String operation, Object... ids) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("operationKey", operation);
        p.put("entity", "isc_metadata_schema");
        p.put("pkIds", Arrays.asList(ids));
        return p;
    }

    @Test
    public void exportedDtsCarriesDependenciesAndImportsBack() throws Exception {
        DynamicObject[] objs = schemaWithSource();
        Object msId = objs[1].getPkValue();
        TaskInfo info = runExport(params("exportDts", msId));
        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getFailureReason());
        String dts = new String(download(JSON.parseObject(info.getData()).getString("url")), StandardCharsets.UTF_8);
        // After trimming, the dts text must hold two lines, matching the schema and the source it
        // depends on.
        assertEquals(2, dts.trim().split("\n").length, dts);

        // Only the schema is deleted while the data source stays, which is why the source's import
        // state is expected to be omitted and the schema's success.
        DeleteServiceHelper.delete("isc_metadata_schema", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", msId)});
        assertTrue(BusinessDataServiceHelper.load("isc_metadata_schema", "id", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("id", "=", msId)}).length == 0);

        List<Map<String, Object>> result = ImportResourceUtil.doImport(dts);
        Map<String, String> states = new HashMap<String, String>();
        for (Map<String, Object> r : result) {
            states.put(String.valueOf(r.get("number")), String.valueOf(r.get("state")));
        }
        assertEquals("omitted", states.get(objs[0].getString("number")), result.toString());
        assertEquals("success", states.get(objs[1].getString("number")), result.toString());
        // The schema comes back under its old primary key, and its group points to the data source
        // that was kept.
        DynamicObject back = BusinessDataServiceHelper.loadSingle(msId, "isc_metadata_schema");
        assertEquals(objs[0].getPkValue(), back.getDynamicObject("group").getPkValue());
        assertEquals("code", back.getDynamicObjectCollection("prop_entryentity").get(0).getString("prop_name"));
    }

    @Test
    public void zipHoldsOneDtsPerResourceAndUnknownOperationFails() throws Exception {
        // Each call saves its own schema and source; only the two schemas are exported.
        Object a = schemaWithSource()[1].getPkValue();
        Object b = schemaWithSource()[1].getPkValue();
        TaskInfo info = runExport(params("exportZip", a, b));
        assertEquals(TaskInfo.COMPLETED, info.getStatus(), info.getFailureReason());
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(
                download(JSON.parseObject(info.getData()).getString("url"))))) {
            // Every entry must end in .dts, and their count must equal the two exported schemas.
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                assertTrue(e.getName().endsWith(".dts"), e.getName());
                entries++;
            }
        }
        assertEquals(2, entries);

        // An unknown operation key is expected to end the task as FAILED, with a reason that names
        // the key.
        TaskInfo bad = runExport(params("exportXyz", a));
        assertEquals(TaskInfo.FAILED, bad.getStatus());
        assertTrue(bad.getFailureReason().contains("exportXyz"), bad.getFailureReason());
    }
}
