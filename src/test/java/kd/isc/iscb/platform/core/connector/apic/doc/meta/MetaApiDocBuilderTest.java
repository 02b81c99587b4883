/*
 * Tests the PDF document for a query API built on an integration object (isc_apic_by_meta_schema).
 * schema() saves a data source and a TABLE metadata schema with one primary key property, fcode,
 * and the Word XML test reuses it. The test saves a QUERY API with one output field, builds the
 * PDF with MetaApiDocBuilder and extracts the text of each page. The Chinese API name and the
 * field name must both be found there.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.meta;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;

/**
 * 接口文档：集成对象API导出 PDF（中文字体）。
 */
public class MetaApiDocBuilderTest extends HostTestBase {

    public static DynamicObject schema() {
        // One nanoTime-based tag names the data source, the schema and its full name, so repeated
        // runs don't collide and the assertions can find this schema's number.
        String n = "t6doc_" + System.nanoTime();
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("isc_data_source");
        ds.set("number", n + "_ds");
        ds.set("name", "数据源" + n);
        SaveServiceHelper.save(new DynamicObject[] {ds});
        DynamicObject ms = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        ms.set("number", n);
        ms.set("name", "物料表" + n);
        ms.set("full_name", n);
        ms.set("type", "TABLE");
        // The schema hangs off the data source through group, and the API below takes the same
        // group.
        ms.set("group", ds);
        ms.set("modifytime", new java.util.Date());
        // The entry row is added in memory and saved with the header in the single save call
        // below.
        DynamicObject p = ms.getDynamicObjectCollection("prop_entryentity").addNew();
        p.set("prop_name", "fcode");
        p.set("prop_label", "物料编码");
        p.set("data_type", "STRING");
        p.set("is_primary_key", true);
        SaveServiceHelper.save(new DynamicObject[] {ms});
        // Returns the reloaded record, so callers get the stored group reference and the entry
        // rows.
        return BusinessDataServiceHelper.loadSingle(ms.getPkValue(), "isc_metadata_schema");
    }

    @Test
    public void queryApiDocumentIsPdfWithChineseText() throws Exception {
        DynamicObject ms = schema();
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_meta_schema");
        api.set("number", "t6api_" + ms.getString("number"));
        api.set("name", "查询物料" + ms.getString("number"));
        api.set("metadata", ms);
        api.set("group", ms.get("group"));
        api.set("operation", "QUERY");
        DynamicObject out = api.getDynamicObjectCollection("outputs").addNew();
        out.set("output_field", "fcode");
        out.set("output_data_type", "STRING");
        out.set("output_description", "物料编码");
        SaveServiceHelper.save(new DynamicObject[] {api});

        // build() gets the reloaded API, not the unsaved instance, and returns the path of the PDF
        // it wrote.
        String path = new MetaApiDocBuilder(BusinessDataServiceHelper.loadSingle(api.getPkValue(), "isc_apic_by_meta_schema")).build();
        PdfReader reader = new PdfReader(path);
        try {
            StringBuilder text = new StringBuilder();
            PdfTextExtractor ex = new PdfTextExtractor(reader);
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                text.append(ex.getTextFromPage(i));
            }
            // Matching the Chinese name checks that Chinese characters survive into the PDF as
            // extractable text.
            assertTrue(text.toString().contains("查询物料" + ms.getString("number")), text.toString());
            assertTrue(text.toString().contains("fcode"), text.toString());
        } finally {
            reader.close();
            // Deleting in finally, after closing the reader, removes the generated file even if an
            // assertion fails.
            new File(path).delete();
        }
    }
}
