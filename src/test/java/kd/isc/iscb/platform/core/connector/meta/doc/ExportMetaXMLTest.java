/*
 * Builds the Word XML document for the TABLE integration object made by
 * MetaApiDocBuilderTest.schema() through TypeHandlers.buildInfo. The downloaded file must hold
 * Word markup, the schema number, the field label and the field name. Setting the type to an
 * unknown value then makes buildInfo throw IscBizException.
 */
package kd.isc.iscb.platform.core.connector.meta.doc;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.apic.doc.meta.MetaApiDocBuilderTest;
import kd.isc.iscb.platform.core.dts.task.IscExportTaskTest;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成对象文档：按元数据类型组装并导出 Word XML（含字段）；不支持的类型报错。
 */
public class ExportMetaXMLTest extends HostTestBase {

    @Test
    public void tableDocumentIsWordXmlWithItsFields() throws Exception {
        DynamicObject ms = MetaApiDocBuilderTest.schema();
        FormView view = new FormView(new FormShowParameter(), null);
        // export opens a download URL on the view instead of returning content, so the first
        // opened URL is fetched.
        new ExportMetaXML(ms, TypeHandlers.buildInfo(ms)).export(view);
        String xml = new String(IscExportTaskTest.download(view.getOpenedUrls().get(0)), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<w:") && xml.contains(ms.getString("number")) && xml.contains("物料编码") && xml.contains("fcode"), xml);

        // Only the in-memory object changes; nothing is saved before buildInfo is called again.
        ms.set("type", "XYZ");
        assertThrows(IscBizException.class, () -> TypeHandlers.buildInfo(ms));
    }
}
