/*
 * Supplies shared machinery for builders that write API documentation as PDF: opening an A4
 * document backed by a new temporary file, turning header texts into styled table cells, building
 * sample parameter maps from parameter schemas, and mapping data-type codes to localized labels. A
 * builder first calls preparePdf to get an open Pdf, then adds its content to it. parseParam
 * recurses through nested schemas, and its result feeds the JSON samples that subclasses print.
 */
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ApicError;
import kd.isc.iscb.platform.core.apic.IscApiParam;
import kd.isc.iscb.platform.core.connector.apic.doc.DocFileUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.style.CellStyle;

public abstract class AbstractDocBuilder implements DocBuilder {
	
    /**
     * The writer is bound to the document before open(), so everything added later is written to
     * the temp file; the returned Pdf pairs that file's path with the open document.
     */
    @Override
    public Pdf preparePdf() {
    	File file = DocFileUtil.newTempFile();
        String filePath = file.getAbsolutePath();
        try {
          	OutputStream out = Files.newOutputStream(file.toPath());
            Document pdf = new Document(PageSize.A4);
            PdfWriter.getInstance(pdf, out);
            // 打开文档
            pdf.open();
            return Pdf.create(filePath, pdf);
        } catch (DocumentException | IOException e) {
            throw ApicError.PDF_WRITER_ERROR.wrap(e);
        }
    }
    
    /**
     * 
     * 构造表格的单元格
     */
    protected static List<PdfPCell> buildCells(String[] texts, CellStyle style, Font font) {
        // Cells come back in the order of texts, so a header array lines up column for column with
        // the widths given to its table style.
        List<PdfPCell> cells = new ArrayList<>(texts.length);
        for (String text : texts) {
            cells.add(style.buildElement(text, font));
        }
        return cells;
    }
    
    /**
     * 根据参数生成默认的样例参数
     */
    public Map<String, Object> parseParam(IscApiParam paramMeta) {
        // LinkedHashMap keeps schema field order, so sample keys appear in the same order as the
        // fields are declared.
        Map<String, Object> ret = new LinkedHashMap<>();
        List<IscApiParam.Field> fields = paramMeta.getFields();
        if(fields.isEmpty()) {
            return ret;
        }
        for (IscApiParam.Field field : fields) {
            // A field with a nested schema gets a nested sample map. For example, an array field
            // "items" whose schema holds an int field "qty" becomes "items" -> [{"qty": 0}].
            if (field.getSchema() != null) {
                Map<String, Object> innerMap = parseParam(field.getSchema());
                dealList(field, ret, innerMap);
            } else {
                dealList(field, ret, getDefaultValue(field));
            }
        }
        return ret;
    }
    
    /**
     * Array fields are wrapped in a one-element list holding the sample value. A repeated field
     * name overwrites the earlier entry in ret.
     */
    private void dealList(IscApiParam.Field field, Map<String, Object> ret, Object obj) {
        if(field.isArray()) {
            List<Object> list = new ArrayList<>();
            list.add(obj);
            ret.put(field.getName(), list);
        } else {
            ret.put(field.getName(), obj);
        }
    }
    
    /**
     * An unrecognised type yields null. ENUM and STRUCT use the field's own default value, since
     * they have no fixed sample.
     */
    private Object getDefaultValue(IscApiParam.Field field) {
        switch (field.getDataType()) {
            case "string": return "";
            case "int":
            case "long": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "datetime": return "1970-01-01 00:00:00";
            case "boolean": return Boolean.FALSE;
            case "ENUM": return field.getDefaultValue();
            case "STRUCT": return field.getDefaultValue();
        }
        return null;
    }
    
    /**
     * An unknown type code is returned unchanged, so the table shows the raw code instead of a
     * blank.
     */
    protected String translateType(String type) {
        switch (type) {
        case "string":
            return ResManager.loadKDString("字符串", "AbstractDocBuilder_0", "isc-iscb-platform-core");
        case "int":
            return ResManager.loadKDString("整数", "AbstractDocBuilder_1", "isc-iscb-platform-core");
        case "decimal":
            return ResManager.loadKDString("小数", "AbstractDocBuilder_2", "isc-iscb-platform-core");
        case "datetime":
            return ResManager.loadKDString("日期/时间", "AbstractDocBuilder_3", "isc-iscb-platform-core");
        case "long":
            return ResManager.loadKDString("长整数", "AbstractDocBuilder_4", "isc-iscb-platform-core");
        case "boolean":
            return ResManager.loadKDString("是/否", "AbstractDocBuilder_5", "isc-iscb-platform-core");
        case "ENUM":
            return ResManager.loadKDString("枚举", "AbstractDocBuilder_6", "isc-iscb-platform-core");
        case "STRUCT":
            return ResManager.loadKDString("结构", "AbstractDocBuilder_7", "isc-iscb-platform-core");
        default:
            return type;
        }
    }
}
