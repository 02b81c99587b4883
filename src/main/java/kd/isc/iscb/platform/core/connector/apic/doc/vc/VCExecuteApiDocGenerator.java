/*
 * Generates the PDF for the API that executes a value conversion rule. generatePdf writes the
 * inherited basic section, an input table with a single "value" row, an output table with a single
 * "data" row, then input, output and error samples. Any DocumentException is rethrown wrapped as
 * ApicError.PDF_WRITER_ERROR.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.vc;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.PdfPTable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiInfo;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 值转换规则执行接口文档生成
 */
public class VCExecuteApiDocGenerator extends AbstractVCDocGenerator {

    /**
     * Column proportions 8:25:67 for number, field and description. The array length must equal
     * the table's column count of 3.
     */
    private static final float[] WIDTHS = {8f, 25f, 67f};

    public VCExecuteApiDocGenerator(Document pdf, DynamicObject vcApi, ApiInfo apiInfo) {
        super(pdf, vcApi, apiInfo);
    }

    @Override
    public void generatePdf() {
        try {
            addBasic();
            addInput();
            addOutput();
            addSample();
        } catch (DocumentException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }

    /**
     * Samples follow the order input, output, error, matching the order of the tables above.
     */
    private void addSample() throws DocumentException {
        addInputSample();
        addOutputSample();
        addErrorSample();
    }

    private void addInput() throws DocumentException {
        addInputAndOutputTitle(ResManager.loadKDString("输入：", "VCExecuteApiDocGenerator_0", "isc-iscb-platform-core"));

        PdfPTable table = createHeader(pdf);
        // Each table has exactly one data row, so its number is fixed at 1.
        int i = 1;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        addCell(table, font, D.s(i), 1);
        addCell(table, font, "value", 1);
        addCell(table, font, ResManager.loadKDString("源单值", "VCExecuteApiDocGenerator_1", "isc-iscb-platform-core"), 1);

        // The table is added only after all three cells are in place, so the row is complete when
        // it enters the document.
        pdf.add(table);
    }

    private void addOutput() throws DocumentException {
        addInputAndOutputTitle(ResManager.loadKDString("输出：", "VCExecuteApiDocGenerator_2", "isc-iscb-platform-core"));

        PdfPTable table = createHeader(pdf);
        int i = 1;
        Font font = DocFileUtil.getSpecificFont(12, Font.NORMAL);
        addCell(table, font, D.s(i), 1);
        addCell(table, font, "data", 1);
        addCell(table, font, ResManager.loadKDString("转换结果", "VCExecuteApiDocGenerator_3", "isc-iscb-platform-core"), 1);

        pdf.add(table);
    }

    private PdfPTable createHeader(Document pdf) throws DocumentException {
        PdfPTable table = new PdfPTable(3);
        // PdfPTable.setWidths throws DocumentException when the array length differs from the
        // column count, which is why this method declares it.
        table.setWidths(WIDTHS);
        table.setWidthPercentage(100f);

        Font font = DocFileUtil.getSpecificFont(12, Font.BOLD);
        addCell(table, font, ResManager.loadKDString("序号", "VCExecuteApiDocGenerator_4", "isc-iscb-platform-core"), 1);
        addCell(table, font, ResManager.loadKDString("字段", "VCExecuteApiDocGenerator_5", "isc-iscb-platform-core"), 1);
        addCell(table, font, ResManager.loadKDString("描述", "VCExecuteApiDocGenerator_6", "isc-iscb-platform-core"), 1);
        // The bold header row is repeated at the top if the table continues onto another page.
        table.setHeaderRows(1);
        return table;
    }
}
