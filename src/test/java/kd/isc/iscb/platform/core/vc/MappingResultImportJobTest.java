/*
 * Tests the Excel import of mapping results. importExcel builds an xlsx in memory, uploads it,
 * attaches it to a temporary isc_excel_tmp record, and submits the import job with that record's
 * id and the rule id. It then waits for the job to write a non-empty remark back on the record.
 * The tests then read the rule's raw mapping rows and run the rule test to see the imported
 * mappings take effect, or check that a row naming another rule leaves no mapping at all.
 */
package kd.isc.iscb.platform.core.vc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.misc.Json;

/**
 * 从 Excel 导入值映射结果（后台任务）：新增、按源单ID更新、目标单ID为空的行忽略；其它规则的行使导入失败。
 */
public class MappingResultImportJobTest extends HostTestBase {

    /** 上传一个 xlsx 作为临时表单据的附件，提交导入任务并等待其写回结果说明 */
    static String importExcel(DcFixture f, DynamicObject rule, String[]... rows) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet sheet = wb.createSheet();
        String[] header = { "rule_number", "source_id", "target_id", "source_number", "target_number", "sign" };
        // Sheet row 0 is the fixed header and row r holds rows[r - 1], so the loop runs to
        // rows.length inclusive. Null entries create no cell, leaving blanks such as an empty
        // target_id.
        for (int r = 0; r <= rows.length; r++) {
            Row row = sheet.createRow(r);
            String[] cells = r == 0 ? header : rows[r - 1];
            for (int c = 0; c < cells.length; c++) {
                if (cells[c] != null) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
        }
        // The workbook is written to memory and uploaded through the attachment file service; the
        // returned path becomes the attachment's file id.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        wb.close();
        String path = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(f.tag + ".xlsx", "/t2/" + f.tag + ".xlsx", new ByteArrayInputStream(out.toByteArray())));

        // The temporary record is both the attachment's owner and the place where the job's result
        // text later appears in remark.
        DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("isc_excel_tmp");
        tmp.set("number", f.tag);
        SaveServiceHelper.save(new DynamicObject[] { tmp });
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        // fbilltype and finterid tie the attachment to this temporary record by entity name and
        // primary key.
        att.set("fbilltype", "isc_excel_tmp");
        att.set("finterid", String.valueOf(tmp.getPkValue()));
        att.set("fattachmentpanel", "attachmentpanel");
        att.set("fattachmentname", f.tag + ".xlsx");
        att.set("fextname", "xlsx");
        att.set("ffileid", path);
        SaveServiceHelper.save(new DynamicObject[] { att });

        // Parameters reach the job as a JSON string built from an insertion-ordered map holding
        // the temporary record id and the rule id.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("excel_tmp_id", tmp.getPkValue());
        params.put("ID", rule.getPkValue());
        JobEngine.submit(new MappingResultImportJob(Json.toString(params), "import " + f.tag));
        // Polls the remark every 200 ms for up to 30 seconds. Any non-empty remark, whether
        // success or failure text, ends the wait; passing the deadline throws AssertionError.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            String remark = QueryServiceHelper.queryOne("isc_excel_tmp", "remark",
                    new QFilter[] { new QFilter("id", "=", tmp.getPkValue()) }).getString("remark");
            if (remark != null && !remark.isEmpty()) {
                return remark;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("import not finished");
    }

    /**
     * Reads the rule's raw mapping rows ordered by source id, so s1 comes before s3.
     */
    static List<Map<String, Object>> mappings(DynamicObject rule) {
        return DcFixture.rows("select fsource_id, ftarget_id, fenable from t_isc_mapping_data where fmapping_rule = ? order by fsource_id",
                rule.getLong("id"));
    }

    @Test
    public void rowsAreInsertedUpdatedOrIgnored() throws Exception {
        DcFixture f = new DcFixture();
        DynamicObject rule = f.rule("M", "mapping", null);
        // A pre-existing s3 to old mapping lets the s3 row exercise the update path.
        DcFixture.mappingData(rule, "s3", "old");
        String n = rule.getString("number");
        // There are three data rows: s1 is new and valid, s2 has no target and should be ignored,
        // and s3 updates the existing mapping and is marked unconfirmed.
        String remark = importExcel(f, rule, new String[] { n, "s1", "t1", "S1", "T1", "valid" },
                new String[] { n, "s2", null, "S2", null, "valid" }, new String[] { n, "s3", "t3", "S3", "T3", "unconfirmed" });
        assertTrue(remark.contains("3"), remark);
        List<Map<String, Object>> rows = mappings(rule);
        // Two rows remain because s2 is skipped. s1 is inserted with fenable 1 from valid, and s3
        // is rewritten to t3 with fenable 0 from unconfirmed.
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("t1", rows.get(0).get("ftarget_id"));
        assertEquals("1", rows.get(0).get("fenable"));
        assertEquals("t3", rows.get(1).get("ftarget_id"));
        assertEquals("0", rows.get(1).get("fenable"));
        // The imported mapping is usable at once through the rule test, converting s1 to t1.
        assertEquals("t1", ValueConversionRuleFactory.test(rule.getLong("id"), "s1"));
    }

    @Test
    public void rowOfAnotherRuleFailsTheImport() throws Exception {
        DcFixture f = new DcFixture();
        DynamicObject rule = f.rule("M", "mapping", null);
        // The only row names another rule number, so the remark must name it and the rule gets no
        // mapping rows.
        String remark = importExcel(f, rule, new String[] { "OTHER_RULE", "s1", "t1", null, null, "valid" });
        assertTrue(remark.contains("OTHER_RULE"), remark);
        assertEquals(0, mappings(rule).size());
    }
}
