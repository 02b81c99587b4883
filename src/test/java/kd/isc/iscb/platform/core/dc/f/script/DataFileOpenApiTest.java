/*
 * Tests that data file import and export are refused when the licence check fails. trigger() saves
 * a metadata schema for entity isc_user_defined_event on the data source linked as "self", then a
 * file schema over it and a trigger over that; DataFileTypeTest also uses this helper. The test
 * starts an asynchronous import and polls its job through waitJob until a final state. It expects
 * state F, a stack trace naming the licence and no saved row. A synchronous export must throw, and
 * the export job found through its trigger must also end in F.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.RemoteDb;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;

/**
 * 数据文件导入、导出（数据迁移许可由宿主许可服务拒绝）。
 */
public class DataFileOpenApiTest extends HostTestBase {

    /** 本系统连接的数据源上的实体 isc_user_defined_event 作为导入导出对象 */
    public static DynamicObject trigger(String fileEntity, String triggerEntity, String fileType) {
        // The data source comes from a link named "self" whose other arguments are null or zero.
        DynamicObject ds = RemoteDb.dataSource(RemoteDb.link("self", null, 0, null, null, null));
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        // The nanoTime suffix keeps each call's number unique; the metadata, file schema and
        // trigger all share this one value as number and name.
        String n = "t5f_" + System.nanoTime();
        meta.set("number", n);
        meta.set("name", n);
        meta.set("full_name", "isc_user_defined_event");
        meta.set("type", "ENTITY");
        meta.set("group", ds);
        // Two string properties are declared, and number is the primary key.
        DynamicObject p = meta.getDynamicObjectCollection("prop_entryentity").addNew();
        p.set("prop_name", "number");
        p.set("data_type", "string");
        p.set("is_primary_key", true);
        p = meta.getDynamicObjectCollection("prop_entryentity").addNew();
        p.set("prop_name", "name");
        p.set("data_type", "string");
        SaveServiceHelper.save(new DynamicObject[] { meta });

        DynamicObject fs = BusinessDataServiceHelper.newDynamicObject(fileEntity);
        fs.set("number", n);
        fs.set("name", n);
        fs.set("enable", "1");
        fs.set("obj", meta);
        fs.set("group", ds);
        // The format name comes from the caller, e.g. "JSON" or "CSV", which DataFileTypeTest
        // passes as DataFileType.name().
        fs.set("filetype", fileType);
        fs.set("filesize", 10L);
        fs.set("mode", "ResumeOnError");
        // The number field is the judge key and name is a plain mapped field.
        DynamicObject f = fs.getDynamicObjectCollection("fields").addNew();
        f.set("field", "number");
        f.set("is_judge_key", true);
        f = fs.getDynamicObjectCollection("fields").addNew();
        f.set("field", "name");
        SaveServiceHelper.save(new DynamicObject[] { fs });

        DynamicObject t = BusinessDataServiceHelper.newDynamicObject(triggerEntity);
        t.set("number", n);
        t.set("name", n);
        t.set("enable", "1");
        t.set("file_schema", fs);
        t.set("batch_size", 10);
        SaveServiceHelper.save(new DynamicObject[] { t });
        // The trigger is loaded again from storage, so callers read file_schema and other
        // references as saved.
        return BusinessDataServiceHelper.loadSingle(t.getPkValue(), triggerEntity);
    }

    /**
     * Polls up to 200 times, 100 ms apart (about 20 s), and stops at state S, F or X. On timeout
     * it returns the last loaded job, so the caller's state assertion is what fails.
     */
    static DynamicObject waitJob(Object id, String entity) throws InterruptedException {
        DynamicObject job = null;
        for (int i = 0; i < 200; i++) {
            job = BusinessDataServiceHelper.loadSingle(id, entity);
            String s = job.getString("state");
            if ("S".equals(s) || "F".equals(s) || "X".equals(s)) {
                return job;
            }
            Thread.sleep(100);
        }
        return job;
    }

    @Test
    public void importAndExportAreRefusedWithoutLicence() throws Exception {
        // The row number is unique per run, so the later lookup can only find a row this import
        // saved.
        String no = "t5imp_" + System.nanoTime();
        byte[] json = ("[{\"number\":\"" + no + "\",\"name\":\"n1\"}]").getBytes(StandardCharsets.UTF_8);
        // The import takes the JSON bytes directly, with null as the third argument.
        Object jobId = DataFileOpenApi.asyncImport(trigger("isc_import_file", "isc_import_file_trigger", "JSON"), json, null,
                DataFileUtils.InitType.FUNC);

        DynamicObject job = waitJob(jobId, "isc_import_file_job");
        assertEquals("F", job.getString("state"));
        assertTrue(job.getString("stack_trace").contains("许可"), job.getString("stack_trace"));
        // The refused import must not have saved the row.
        assertNull(BusinessDataServiceHelper.loadSingle("isc_user_defined_event", "id",
                new QFilter[] { new QFilter("number", "=", no) }));

        DynamicObject exportTrigger = trigger("isc_export_file", "isc_export_file_trigger", "CSV");
        // The export runs with an empty parameter map and is expected to throw rather than return.
        Exception e = assertThrows(Exception.class,
                () -> DataFileOpenApi.syncExport(exportTrigger, Collections.<String, Object> emptyMap(), DataFileUtils.InitType.FUNC));
        // String.valueOf keeps the check working when the exception has no message.
        assertTrue(String.valueOf(e.getMessage()).contains("许可"), String.valueOf(e));
        // The export threw and returned no job id, so its job is found by the trigger's primary
        // key.
        DynamicObject exportJob = BusinessDataServiceHelper.loadSingle("isc_export_file_job", "id, state",
                new QFilter[] { new QFilter("trigger", "=", exportTrigger.getPkValue()) });
        assertEquals("F", exportJob.getString("state"));
    }
}
