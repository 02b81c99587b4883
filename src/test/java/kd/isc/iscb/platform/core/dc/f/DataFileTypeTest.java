package kd.isc.iscb.platform.core.dc.f;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.RemoteDb;
import kd.isc.iscb.platform.core.dc.f.script.DataFileOpenApi;
import kd.isc.iscb.platform.core.dc.f.t.csv.CsvFileReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.util.dt.D;

/**
 * 作业15的文件格式：导出任务写出的 JSON、XLSX、XLS、CSV 文件附到导入任务后能按原样读回。
 */
public class DataFileTypeTest extends HostTestBase {

    static List<Map<String, Object>> rows() {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        String[][] values = { { "A1", "普通" }, { "A2", "带\"引号\"与 空格" }, { "A3", "" } };
        for (String[] v : values) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("number", v[0]);
            m.put("name", v[1]);
            rows.add(m);
        }
        return rows;
    }

    static List<Map<String, Object>> roundTrip(DataFileType type, Object dataSourceId) throws Exception {
        long exportJob = IDService.get().genLongId();
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        fields.put("number", 1);
        fields.put("name", 1);
        String ext = type.name().toLowerCase();
        DataFileWriter writer = type.createWriter(new ExportJobFileBinding(exportJob, ext, "t5", 10, false), new FileTag(dataSourceId), fields);
        for (Map<String, Object> row : rows()) {
            writer.write(row);
        }
        writer.commit();
        writer.close();

        List<String> urls = DataFileOpenApi.getFileBytesList(exportJob);
        assertEquals(1, urls.size(), type.name());
        long importJob = IDService.get().genLongId();
        Map<String, String> file = new HashMap<String, String>();
        file.put("file_type", ext);
        file.put("file_name", "t5." + ext);
        file.put("file_size", "1");
        file.put("upload_url", urls.get(0));
        DataFileUtils.bindingAttachments(Collections.singletonList(file), importJob);

        FileIterator files = new ImportJobFileIterator(importJob);
        DataFileReader reader;
        if (type == DataFileType.CSV) {
            reader = new CsvFileReader(files, ",", false);
        } else if (type != DataFileType.JSON) {
            // 导入方案的候选键：主实体的 number
            reader = new ExcelFileReader(files, Collections.singletonMap("", Collections.singletonList("number")),
                    ExcelType.valueOf(type.name()));
        } else {
            reader = type.createReader(files);
        }
        List<Map<String, Object>> read = new ArrayList<Map<String, Object>>();
        try {
            for (Object r = reader.read(); r != null; r = reader.read()) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("number", D.s(((Map<?, ?>) r).get("number")));
                Object name = ((Map<?, ?>) r).get("name");
                m.put("name", name == null ? "" : D.s(name) == null ? "" : name.toString());
                read.add(m);
            }
        } finally {
            reader.close();
        }
        return read;
    }

    @Test
    public void writtenFilesReadBackInEveryFormat() throws Exception {
        // 文件标签记下数据源的连接信息
        Object ds = RemoteDb.dataSource(RemoteDb.link("self", null, 0, null, null, null)).getPkValue();
        for (DataFileType type : DataFileType.values()) {
            assertEquals(rows().toString(), roundTrip(type, ds).toString(), type.name());
        }
    }
}
