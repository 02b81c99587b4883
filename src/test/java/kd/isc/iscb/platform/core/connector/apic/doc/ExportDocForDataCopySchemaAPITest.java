/*
 * Tests documents for an integration scheme published as an API (isc_apic_by_dc_schema). api()
 * builds a data copy scheme through DcFixture, wraps it in an API record of the given type, then
 * reloads it. The PUSH test reads every page of the generated PDF, then exports Word XML through a
 * FormView and downloads the opened URL. The SYNC test expects generateDoc to refuse that type.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportSchemaApiToXml;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.dts.task.IscExportTaskTest;

/**
 * 集成方案API文档：PDF 与 Word XML 都列出映射的字段；不支持的接口类型报错。
 */
public class ExportDocForDataCopySchemaAPITest extends HostTestBase {

    static DynamicObject api(String type) {
        DcFixture f = new DcFixture();
        // The scheme uses fnumber as key and maps fname; the assertions below look for these names
        // in both documents.
        f.schema("ResumeOnError", DcFixture.key("fnumber", "fnumber"), DcFixture.map("fname", "fname"));
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_dc_schema");
        api.set("number", f.tag + "_doc");
        api.set("name", "推送物料" + f.tag);
        api.set("enable", "1");
        api.set("type", type);
        api.set("schema", f.schema);
        SaveServiceHelper.save(new DynamicObject[] {api});
        // The builders get the reloaded record, with the schema reference as stored.
        return BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_by_dc_schema");
    }

    @Test
    public void pushApiDocumentAsPdfAndWord() throws Exception {
        DynamicObject api = api("PUSH");
        String path = ExportDocForDataCopySchemaAPI.generateDoc(api);
        PdfReader reader = new PdfReader(path);
        try {
            StringBuilder text = new StringBuilder();
            // PdfReader numbers pages from 1, so the loop runs up to getNumberOfPages inclusive.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                text.append(new PdfTextExtractor(reader).getTextFromPage(i));
            }
            assertTrue(text.toString().contains(api.getString("name")) && text.toString().contains("fname"), text.toString());
        } finally {
            // The PDF is a file on disk; closing the reader and then deleting the file in finally
            // removes it even when the assertion fails.
            reader.close();
            new File(path).delete();
        }

        // export returns nothing; it opens a download URL on the view, so the test fetches the
        // first opened URL and decodes its bytes as UTF-8.
        FormView view = new FormView(new FormShowParameter(), null);
        new ExportSchemaApiToXml(api).export(view);
        String xml = new String(IscExportTaskTest.download(view.getOpenedUrls().get(0)), StandardCharsets.UTF_8);
        assertTrue(xml.contains(api.getString("name")) && xml.contains("fnumber") && xml.contains("fname"), xml);
    }

    @Test
    public void unsupportedTypeIsRefused() {
        DynamicObject api = api("SYNC");
        assertThrows(UnsupportedOperationException.class, () -> ExportDocForDataCopySchemaAPI.generateDoc(api));
    }
}
