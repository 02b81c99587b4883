/*
 * Runs the two-step dts import: the attachments of an import header are parsed by
 * FileResourceParseJob, then FileResourceImportJob imports what was parsed. The schema is exported
 * to dts and then deleted, so the import has to recreate it, while its data source is exported as
 * a second attachment that the parse step is expected to ignore.
 */
package kd.isc.iscb.platform.core.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilderTest;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.platform.core.resource.packages.ExportUtil;

/**
 * 导入 dts 文件：解析导入单附件里的 dts（主资源类型不符的文件忽略），再导入解析出的资源。
 */
public class FileResourceParseJobTest extends HostTestBase {

    /**
     * Uploads the content as a .dts file under a path holding the import id, then saves an
     * attachment record that links the stored file id to the isc_dts_imp bill with that id.
     */
    static void attach(long importId, String name, String content) {
        String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem(name + ".dts",
                "/t6/" + importId + "/" + name + ".dts", new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))));
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        att.set("fbilltype", "isc_dts_imp");
        att.set("finterid", String.valueOf(importId));
        att.set("fattachmentpanel", "attachmentpanel");
        att.set("fattachmentname", name + ".dts");
        att.set("fextname", "dts");
        att.set("ffileid", path);
        SaveServiceHelper.save(new DynamicObject[] {att});
    }

    @Test
    public void parsedDtsFilesAreImported() throws Exception {
        // schema() returns a saved metadata schema whose group is the data source it belongs to.
        DynamicObject ms = MetaApiDocBuilderTest.schema();
        DynamicObject ds = ms.getDynamicObject("group");
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject("isc_dts_imp");
        header.set("state", "READY");
        SaveServiceHelper.save(new DynamicObject[] {header});
        long importId = header.getLong("id");
        attach(importId, "schema", ExportUtil.exportDynamicObjectToDts(ms));
        // The source is reloaded as isc_data_source before export, so the second file's main
        // resource is a data source and not a schema.
        attach(importId, "source", ExportUtil.exportDynamicObjectToDts(BusinessDataServiceHelper.loadSingle(ds.getPkValue(), "isc_data_source")));
        // Deleting the schema after export means that a COMPLETE import and a matching number on
        // reload show that the import recreated it.
        DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] {new QFilter("id", "=", ms.getPkValue())});

        long parse = JobEngine.submit(new FileResourceParseJob(importId, "t6 parse dts"));
        // The job remark is passed as the assertion message, so a failed run shows its reason.
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(parse), CheckHealthJobTest.remark(parse));
        String remark = CheckHealthJobTest.remark(parse);
        assertTrue(remark.contains("有效文件：1个") && remark.contains("忽略文件：1个"), remark);
        // The parsed-resource table must hold only the schema's number, matching the single valid
        // file.
        assertEquals(Collections.singletonList(ms.getString("number")),
                CheckHealthJobTest.column("SELECT fnumber FROM t_iscb_dts_imp_mrs2 WHERE fid = ?", importId));

        long imp = JobEngine.submit(new FileResourceImportJob(importId, "t6 import dts"));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(imp), CheckHealthJobTest.remark(imp));
        assertEquals(ms.getString("number"), BusinessDataServiceHelper.loadSingle(ms.getPkValue(), "isc_metadata_schema").getString("number"));
        // The UNION ALL reads progress and then state from the same header, expected as IMPORTED
        // and SUCCESS.
        assertEquals(Arrays.asList("IMPORTED", "SUCCESS"), CheckHealthJobTest.column(
                "SELECT fprogress FROM t_iscb_dts_imp_header WHERE fid = ? UNION ALL SELECT fstate FROM t_iscb_dts_imp_header WHERE fid = ?",
                importId, importId));
    }
}
