/*
 * Tests exporting a resource package. PackagesExportJob reads an isc_res_packages row and writes
 * an export record bill listing main and referenced resources. ExportUtil.export then turns that
 * bill into a zip, offered as a URL opened on a FormView. The zip is attached to an import bill,
 * parsed by ImportPackagesParseJob, and imported by FileResourceImportJob after the source schema
 * has been deleted, so the round trip is checked end to end. A second test gives the package a
 * primary key with no row behind it and expects the job to fail, naming that key.
 */
package kd.isc.iscb.platform.core.resource.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilderTest;
import kd.isc.iscb.platform.core.dts.task.IscExportTaskTest;
import kd.isc.iscb.platform.core.imp.FileResourceImportJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobState;
import kd.isc.iscb.platform.core.rc.job.CheckHealthJobTest;
import kd.isc.iscb.platform.core.resource.backup.PushJobTest;
import kd.isc.iscb.util.misc.Json;

/**
 * 资源包导出：计算主资源与引用资源记入导出记录，再打成 zip（每个主资源一个 dts，另加资源包本身），zip 可解析后导入；资源不存在时任务失败。
 */
public class PackagesExportJobTest extends HostTestBase {

    /**
     * Builds a package with one entry row. pk is passed separately so a test can name a missing
     * resource while keeping a real number, name and type. The nanoTime suffix makes each package
     * number unique.
     */
    static DynamicObject packages(DynamicObject res, String pk) {
        DynamicObject p = BusinessDataServiceHelper.newDynamicObject("isc_res_packages");
        p.set("number", "t6pkg_" + System.nanoTime());
        p.set("name", p.getString("number"));
        DynamicObject row = p.getDynamicObjectCollection("entryentity").addNew();
        row.set("res_number", res.getString("number"));
        row.set("res_name", res.getString("name"));
        row.set("res_pk", pk);
        row.set("res_type", PushJobTest.objectType(res.getDataEntityType().getName()));
        SaveServiceHelper.save(new DynamicObject[] {p});
        return p;
    }

    /**
     * billId becomes the id of the export record, which is why the test later loads
     * isc_res_packages_export by it; for example, billId 77 gives number t6exp77.
     */
    static String param(DynamicObject p, long billId) {
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<String, Object>();
        m.put("packagesId", p.getPkValue());
        m.put("billId", billId);
        m.put("number", "t6exp" + billId);
        return Json.toString(m);
    }

    @Test
    public void exportRecordAndZipThatImportsBack() throws Exception {
        // Makes sure an object type row for isc_data_source exists before the export runs, in
        // addition to the one packages creates for the schema's own entity.
        PushJobTest.objectType("isc_data_source");
        DynamicObject ms = MetaApiDocBuilderTest.schema();
        DynamicObject p = packages(ms, String.valueOf(ms.getPkValue()));
        long billId = System.nanoTime();
        long job = JobEngine.submit(new PackagesExportJob("t6 pkg", param(p, billId)));
        // The remark is the assertion message, so a failed export shows its reason.
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(job), CheckHealthJobTest.remark(job));

        DynamicObject record = BusinessDataServiceHelper.loadSingle(billId, "isc_res_packages_export");
        // One main resource is counted; the group referenced by the schema is recorded separately
        // under ref_resources.
        assertEquals(1, record.getInt("res_count"));
        assertEquals(ms.getString("number"), record.getDynamicObjectCollection("main_resources").get(0).getString("main_res_number"));
        assertEquals(ms.getDynamicObject("group").getString("number"),
                record.getDynamicObjectCollection("ref_resources").get(0).getString("ref_res_number"));

        // A bare FormView collects the URL that the export opens, so the zip can be fetched from
        // getOpenedUrls without a browser.
        FormView view = new FormView(new FormShowParameter(), null);
        ExportUtil.export(billId, view);
        byte[] zip = IscExportTaskTest.download(view.getOpenedUrls().get(0));
        List<String> names = new ArrayList<String>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                names.add(e.getName());
            }
        }
        // Two entries are expected: one dts for the single main resource and one for the package
        // itself.
        assertEquals(2, names.size(), names.toString());
        assertTrue(names.stream().anyMatch(n -> n.contains(ms.getString("number"))), names.toString());
        // The record is reloaded because byte_count is checked only after the zip has been
        // produced; the first load came before that step.
        assertTrue(BusinessDataServiceHelper.loadSingle(billId, "isc_res_packages_export").getInt("byte_count") > 0);

        // Deleting the schema means the final check can only pass if the import brings it back.
        DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] {new QFilter("id", "=", ms.getPkValue())});

        // 上传 zip 作为导入单的附件
        long importId = System.nanoTime();
        // Stores the zip in the attachment file service; the returned path is what the attachment
        // row's ffileid points to.
        String path = FileServiceFactory.getAttachmentFileService()
                .upload(new FileItem("t6.zip", "/t6/" + importId + ".zip", new ByteArrayInputStream(zip)));
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        // Binds the attachment to bill type isc_dts_imp_packages and bill id importId, the same id
        // given to the parse job.
        att.set("fbilltype", "isc_dts_imp_packages");
        att.set("finterid", String.valueOf(importId));
        att.set("fattachmentpanel", "attachmentpanel");
        att.set("fattachmentname", "t6.zip");
        att.set("fextname", "zip");
        att.set("ffileid", path);
        SaveServiceHelper.save(new DynamicObject[] {att});

        // Parsing runs before the import and fills t_iscb_dts_imp_mrs2 for importId, which is
        // checked next.
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(JobEngine.submit(new ImportPackagesParseJob(importId, "t6 parse"))));
        assertEquals(java.util.Collections.singletonList(ms.getString("number")),
                CheckHealthJobTest.column("SELECT fnumber FROM t_iscb_dts_imp_mrs2 WHERE fid = ?", importId));
        assertEquals(JobState.COMPLETE, CheckHealthJobTest.await(JobEngine.submit(new FileResourceImportJob(importId, "t6 import"))));
        // Loads by the old primary key, so the import must have restored the schema under its
        // original id.
        assertEquals(ms.getString("number"), BusinessDataServiceHelper.loadSingle(ms.getPkValue(), "isc_metadata_schema").getString("number"));
    }

    @Test
    public void missingResourceFailsTheExport() throws Exception {
        DynamicObject ms = MetaApiDocBuilderTest.schema();
        // 1234567 matches no schema, while the number, name and type still come from a real one.
        DynamicObject p = packages(ms, "1234567");
        long job = JobEngine.submit(new PackagesExportJob("t6 pkg missing", param(p, System.nanoTime())));
        assertEquals(JobState.FAILED, CheckHealthJobTest.await(job));
        // The failure remark must name the missing key.
        assertTrue(CheckHealthJobTest.remark(job).contains("1234567"));
    }
}
