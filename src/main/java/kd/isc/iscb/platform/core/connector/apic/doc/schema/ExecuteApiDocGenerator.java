/*
 * Generates the PDF for an execute-type data copy. generatePdf writes, in this order, the shared
 * basic section, an input table built from the data copy's "param_entries", a fixed three-row
 * output table (id, type, errorMessage), and then the input, output and failure samples. A
 * DocumentException from any of these steps stops the remaining sections and is rethrown wrapped
 * as ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.schema;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ApiToXmlPropStruct;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportTriggerApiToXml;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;

/**
 * description：生成结构化执行类型数据复制API文档生成类
 */
public class ExecuteApiDocGenerator extends AbstractDocGenerator {
    /**
     * description:新建生成执行类型数据复制的对象
     *
     * @param pdf     对应pdf对象
     * @param schemaApi 对应SchemaAPi
     */
    public ExecuteApiDocGenerator(Document pdf, DynamicObject schemaApi, ApiInfo apiInfo) {
        super(pdf, schemaApi, apiInfo);
    }

    /**
     * Relative widths of the three output-table columns; they sum to 100, and the description
     * column takes the space that the parent table splits between data type and description.
     */
    private static final float[] widths = {8, 25, 67};

    @Override
    public Map<String, ApiToXmlPropStruct> setApiStruct(DynamicObjectCollection puts, boolean isInput, List<DynamicObject> supplier) {
        // The map is sized to the number of entries; ExportTriggerApiToXml fills both apiStruct
        // and the supplier list that setTable passes on afterwards.
        Map<String, ApiToXmlPropStruct> apiStruct = new HashMap<>(puts.size());
        ExportTriggerApiToXml.setExecuteInputApiStruct(puts, apiStruct, supplier);
        return apiStruct;
    }


    @Override
    public void generatePdf() {
        try {
            addBasic();
            addInput();
            addOutput();
            addSample();
        } catch (DocumentException e) {
            // The wrapping turns the checked DocumentException into an ApicError, so generatePdf
            // declares no checked exception.
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }


    private void addSample() throws DocumentException {
        addParamInputSample();
        // This sample's keys are the same three fields listed in the output table.
        addTargetExecutionOutputSample();
        addErrorSample();
    }

    private void addInput() throws DocumentException {
        DynamicObjectCollection params = this.dc.getDynamicObjectCollection("param_entries");
        // The field name "params_name" is used both as the column that setTable reads and as the
        // argument that decides the input flag.
        setTable(params, "params_name", ApiToXmlUtil.isInput("params_name"));
    }

    private void addOutput() throws DocumentException {
        // Unlike the input table, the output title and table are always added, because their rows
        // are fixed.
        addInputAndOutputTitle(ResManager.loadKDString("输出：", "ExecuteApiDocGenerator_0", "isc-iscb-platform-core", new Object[0]));
        PdfPTable table = createHeader(pdf);
        int index = 0;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        // Each row writes three cells to match the three-column header; the counter is raised
        // before each row, giving rows 1, 2 and 3.
        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "id", Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("主键", "ExecuteApiDocGenerator_1", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "type", Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("操作类型", "ExecuteApiDocGenerator_2", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        index++;
        addCell(table, font, String.valueOf(index), Element.ALIGN_CENTER);
        addCell(table, font, "errorMessage", Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("错误信息", "ExecuteApiDocGenerator_3", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        pdf.add(table);
    }

    private PdfPTable createHeader(Document pdf) throws DocumentException {
        PdfPTable table = new PdfPTable(3);
        table.setWidths(widths);
        table.setWidthPercentage(100f);
        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, ResManager.loadKDString("序号", "ExecuteApiDocGenerator_4", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("字段", "ExecuteApiDocGenerator_5", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        addCell(table, font, ResManager.loadKDString("描述", "ExecuteApiDocGenerator_6", "isc-iscb-platform-core", new Object[0]), Element.ALIGN_CENTER);
        // The header row repeats on every page the table spans.
        table.setHeaderRows(1);
        return table;
    }


}
