/*
 * Checks that every data file format reads back what it wrote. An export job is built from a
 * freshly generated trigger, and the writer chosen for the format writes three sample rows. The
 * resulting file URLs are bound as attachments to a new import job of the same format, and the
 * reader chosen for it turns each record back into a number/name map. The maps are compared with
 * the originals through their toString output. Before each job is built, its file schema is
 * switched to the vertical-bar delimiter.
 */
package kd.isc.iscb.platform.core.dc.f;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.f.script.DataFileOpenApi;
import kd.isc.iscb.platform.core.dc.f.script.DataFileOpenApiTest;
import kd.isc.iscb.util.dt.D;

/**
 * 数据文件导入导出的文件格式：导出任务写出的 JSON、XLSX、XLS、CSV 文件附到导入任务后能按原样读回。
 */
public class DataFileTypeTest extends HostTestBase {

    /**
     * Returns a new list on each call, so a caller such as severalFilesReadBackInOrder can append
     * to it. LinkedHashMap keeps number before name, matching the order readBack uses, so the
     * toString forms can be compared.
     */
    static List<Map<String, Object>> rows() {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // The second name holds double quotes and a space and the third is empty, so quoting and
        // empty cells are both covered.
        String[][] values = { { "A1", "普通" }, { "A2", "带\"引号\"与 空格" }, { "A3", "" } };
        for (String[] v : values) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("number", v[0]);
            m.put("name", v[1]);
            rows.add(m);
        }
        return rows;
    }

    /** 导入或导出任务：其方案的文件格式为 type，分隔符为竖线（正则的特殊字符） */
    static DynamicObject job(DataFileType type, DataFileAction action) {
        DynamicObject trigger = DataFileOpenApiTest.trigger(action.getFormId(), action.getTriggerFormId(), type.name());
        // The schema is loaded again through the action's form id and saved with the new delimiter
        // before the job is built.
        DynamicObject fs = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("file_schema").getPkValue(), action.getFormId());
        fs.set("delimiter", "VERTICAL");
        SaveServiceHelper.save(new DynamicObject[] { fs });
        // The job object is not saved here. Its id is generated up front because the exported
        // files are fetched by that id and attachments are bound to its primary key.
        DynamicObject job = BusinessDataServiceHelper.newDynamicObject(action.getJobFormId());
        job.set("id", IDService.get().genLongId());
        job.set("trigger", trigger);
        return job;
    }

    /** 导出任务按其方案选择写文件的方式写出，导入任务按其方案选择读文件的方式读回 */
    static List<Map<String, Object>> roundTrip(DataFileType type) throws Exception {
        List<String> urls = export(type, rows());
        // Exactly one file is expected for the three rows; the message names the format so a
        // failure shows which one broke.
        assertEquals(1, urls.size(), type.name());
        return readBack(type, urls);
    }

    /** 导出任务写出 rows，返回写出的文件 */
    static List<String> export(DataFileType type, List<Map<String, Object>> rows) throws Exception {
        DynamicObject exportJob = job(type, DataFileAction.EXPORT);
        // The empty braces make an anonymous subclass of DataFileSchema over the export job; the
        // factory picks the writer from it.
        DataFileWriter writer = DataFileType.buildWriter(new DataFileSchema(exportJob, DataFileAction.EXPORT) {}, exportJob);
        for (Map<String, Object> row : rows) {
            writer.write(row);
        }
        // The writer is committed and then closed, and the file list is fetched only after both.
        writer.commit();
        writer.close();
        return DataFileOpenApi.getFileBytesList(exportJob.getLong("id"));
    }

    /** 这些文件依次附到导入任务后读回 */
    static List<Map<String, Object>> readBack(DataFileType type, List<String> urls) throws Exception {
        DynamicObject importJob = job(type, DataFileAction.IMPORT);
        // The extension is the lower-cased enum name, e.g. CSV gives "csv" and the file name
        // "t5.csv"; file_size is a fixed "1" whatever the content.
        String ext = type.name().toLowerCase();
        List<Map<String, String>> files = new ArrayList<Map<String, String>>();
        for (String url : urls) {
            Map<String, String> file = new HashMap<String, String>();
            file.put("file_type", ext);
            file.put("file_name", "t5." + ext);
            file.put("file_size", "1");
            file.put("upload_url", url);
            files.add(file);
        }
        // Attachments are bound before the reader is built, with the URLs kept in the order given.
        DataFileUtils.bindingAttachments(files, importJob.getPkValue());

        DataFileReader reader = DataFileType.buildReader(new DataFileSchema(importJob, DataFileAction.IMPORT) {}, importJob);
        List<Map<String, Object>> read = new ArrayList<Map<String, Object>>();
        try {
            for (Object r = reader.read(); r != null; r = reader.read()) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("number", D.s(((Map<?, ?>) r).get("number")));
                Object name = ((Map<?, ?>) r).get("name");
                // An absent name, or one that D.s turns into null, is stored as "", so the third
                // sample row compares equal whichever of the two a format returns.
                m.put("name", name == null ? "" : D.s(name) == null ? "" : name.toString());
                read.add(m);
            }
        } finally {
            // The reader is closed even when a read or a cast throws.
            reader.close();
        }
        return read;
    }

    @Test
    public void writtenFilesReadBackInEveryFormat() throws Exception {
        // Loops over every DataFileType constant; a mismatch reports that type's name.
        for (DataFileType type : DataFileType.values()) {
            assertEquals(rows().toString(), roundTrip(type).toString(), type.name());
        }
    }

    /** 多个文件依次读回：CSV 每个文件的表头不作为数据；JSON 中只有标识行的空文件之后的文件照常读取 */
    @Test
    public void severalFilesReadBackInOrder() throws Exception {
        // Two files of three rows each should give these six rows in order.
        List<Map<String, Object>> twice = new ArrayList<Map<String, Object>>(rows());
        twice.addAll(rows());
        List<String> csv = export(DataFileType.CSV, rows());
        // The same CSV URL is attached twice, so the second copy's header line must not come back
        // as a row.
        assertEquals(twice.toString(), readBack(DataFileType.CSV, Arrays.asList(csv.get(0), csv.get(0))).toString());

        String json = export(DataFileType.JSON, rows()).get(0);
        // Exporting an empty list yields a JSON file with no data rows, placed between two full
        // files.
        String empty = export(DataFileType.JSON, Collections.<Map<String, Object>>emptyList()).get(0);
        assertEquals(twice.toString(), readBack(DataFileType.JSON, Arrays.asList(json, empty, json)).toString());
    }
}
