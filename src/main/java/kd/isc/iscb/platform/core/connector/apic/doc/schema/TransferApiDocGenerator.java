/*
 * Writes the PDF description of a transfer-style data-copy API, where the input is a source object
 * and the output is the mapped target object. Both tables come from mapping_entries, which is read
 * once: source columns describe the input side and target columns the output side. generatePdf
 * fixes the section order: basic info, the two tables, and then the source-input, target-output
 * and error samples.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportSchemaApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportTriggerApiToXml;

/**
 * description：生成结构化转换类型数据复制API文档：输入为来源对象，输出为按映射转换后的目标对象
 */
public class TransferApiDocGenerator extends AbstractDocGenerator {

    public TransferApiDocGenerator(Document pdf, DynamicObject schemaApi, ApiInfo apiInfo) {
        super(pdf, schemaApi, apiInfo);
    }

    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput,
            List<DynamicObject> supplier) {
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        if (isInput) {
            // The input structure is built with srcMeta and dc, while the output structure uses
            // tarMeta, mirroring the two sides of the mapping.
            ExportTriggerApiToXml.setPushInputApiStruct(puts, apiStruct, supplier, srcMeta, dc);
        } else {
            ExportSchemaApiToXml.setTrOrPuOutputApiStruct(puts, apiStruct, supplier, tarMeta);
        }
        return apiStruct;
    }

    @Override
    public void generatePdf() {
        try {
            addBasic();
            // The collection is fetched once and reused for both tables.
            DynamicObjectCollection mappings = dc.getDynamicObjectCollection("mapping_entries");
            setTable(mappings, "mapping_src_column", true);
            setTable(mappings, "mapping_tar_column", false);
            addSourceObjectInputSample();
            addTargetObjectOutputSample();
            addErrorSample();
        } catch (DocumentException e) {
            // The checked DocumentException is rethrown as the platform PDF writer error.
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }
}
