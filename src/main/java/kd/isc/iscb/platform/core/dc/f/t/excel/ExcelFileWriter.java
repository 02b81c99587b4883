/*
 * Writes records to Excel workbooks through Apache POI, either as field maps laid out by a nested
 * field definition (write) or as plain string rows (writeLine). With the definition constructor,
 * leaf columns are numbered once. prepare then builds each workbook with a blue header row of
 * dotted field names on the data sheet and a tag sheet after it. write adds an estimated size for
 * each record, and when excelType reports the limit, the workbook is written to a temp file,
 * committed through the binding and replaced by a fresh one from prepare. close drops a workbook
 * that was never committed.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileWriter;
import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.FileDirectWriter;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelFileWriter extends DataFileWriter implements FileDirectWriter {

    private FileTag fileTag;
    /**
     * Nested field definition whose leaves hold column numbers after buildColumnNumber. It is
     * shared by writeHelper and addHeader.
     */
    private Map<String, Object> targetFields;
    private Workbook workbook;
    private Sheet sheet;
    private int curRowIndex = 0;
    private long currentFileSize;
    /**
     * Estimated size of targetFields, computed in the first prepare and reused after each swap.
     * calcSize subtracts it from every record.
     */
    private int headerSize;
    private ExcelType excelType;
    private SheetDataWriteHelper writeHelper;
    protected File tempFile;

    /**
     * requiredFields is renumbered in place, so the caller's map ends up holding column indexes in
     * iteration order.
     */
    public ExcelFileWriter(FileBinding binding, Map<String, Object> requiredFields, FileTag fileTag, ExcelType excelType) throws Exception {
        super(binding);
        this.excelType = excelType;
        this.fileTag = fileTag;
        buildColumnNumber(requiredFields, 0);

        this.targetFields = requiredFields;
        prepare();
    }

    /**
     * Sets up a bare workbook for writeLine and nextSheet. No field definition, tag sheet or write
     * helper is built here.
     */
    public ExcelFileWriter(FileBinding binding, String sheetName, ExcelType excelType) {
        super(binding);
        this.excelType = excelType;
        this.workbook = excelType.initWriterWorkBook();
        if (StringUtil.isEmpty(sheetName)) {
            this.sheet = workbook.createSheet();
        } else {
            this.sheet = workbook.createSheet(sheetName);
        }
        this.curRowIndex = 0;
        this.currentFileSize = 0;
    }

    public void nextSheet(String sheetName) {
        this.sheet = workbook.createSheet(sheetName);
        this.curRowIndex = 0;
    }

    /**
     * Flattens a nested definition into dotted path -> column index, counting up from curRowIndex.
     * {a:x, b:{c:y}} with an empty prefix and 0 gives a=0 and b.c=1, and returns 2, the next free
     * column. The iteration order of each map decides the columns.
     */
    public static int buildTargetFields(Map<String, Object> requiredFields, String preFix, int curRowIndex, Map<String, Integer> targetFields) {

        for (Map.Entry<String, Object> entry : requiredFields.entrySet()) {
            String preTmp = StringUtil.isEmpty(preFix) ? entry.getKey() : preFix + "." + entry.getKey();
            if (entry.getValue() instanceof Map) {
                curRowIndex = buildTargetFields((Map<String, Object>) entry.getValue(), preTmp, curRowIndex, targetFields);
            } else {
                targetFields.put(preTmp, curRowIndex++);
            }
        }
        return curRowIndex;
    }

    private void prepare() {
        workbook = excelType.initWriterWorkBook();
        sheet = workbook.createSheet();
        writeHelper = new SheetDataWriteHelper(sheet, targetFields);
        curRowIndex = 0;
        currentFileSize = 0;
        // Only the first prepare computes the header size; later swaps keep it.
        if (headerSize == 0) {
            calcHeaderSize();
        }
        Row row = sheet.createRow(0);
        addHeader(row, "", targetFields);
        // The tag sheet is created after the data sheet, so it becomes the second sheet, which is
        // where ExcelFileReader.hasTag looks.
        addTag();
    }

    /**
     * Numbers Integer leaves depth first in map order and recurses into every other value, which
     * must be a map. {a:0, b:{c:0, d:0}, e:0} becomes a=0, c=1, d=2, e=3 and returns 4.
     */
    private int buildColumnNumber(Map<String, Object> targetFields, int index) {

        for (Map.Entry<String, Object> entry : targetFields.entrySet()) {
            if (entry.getValue() instanceof Integer) {
                entry.setValue(index++);
            } else {
                index = buildColumnNumber((Map<String, Object>) entry.getValue(), index);
            }
        }
        return index;
    }

    /**
     * Writes one row per tag entry, with the key in column A and the value in column B, then a red
     * warning row just below. Three tags fill rows 0 to 2, and the warning goes in row 3.
     */
    private void addTag() {

        Sheet sheet = workbook.createSheet(ResManager.loadKDString("标识", "ExcelFileWriter_5", "isc-iscb-platform-core"));
        int i = 0;
        for (Map.Entry<String, String> entry : fileTag.getTagMap().entrySet()) {
            Row row = sheet.createRow(i++);
            Cell cell0 = row.createCell(0);
            cell0.setCellValue(entry.getKey());
            Cell cell1 = row.createCell(1);
            cell1.setCellValue(entry.getValue());
        }
        Row row = sheet.createRow(i);
        Cell tip = row.createCell(0);
        tip.setCellValue(ResManager.loadKDString("*此页内容禁止修改。", "ExcelFileWriter_6", "isc-iscb-platform-core"));
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.RED.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        tip.setCellStyle(style);
    }

    @Override
    public void write(Map<String, Object> data) {
        this.writeHelper.write(data);
        // The size check runs after the record is written, so the record that crosses the limit
        // stays in the workbook being committed.
        checkAndSwap(data);
    }

    @Override
    public void writeLine(List<Object> list) {

        // Every cell is set from the string that D.s returns, so all cells are text cells.
        Row row = sheet.createRow(curRowIndex++);

        for (int i = 0; i < list.size(); i++) {
            row.createCell(i).setCellValue(D.s(list.get(i)));
        }
    }


    @Deprecated
    private boolean setCellValue(StringBuilder field, Object value, Row row) {

        String key = field.toString();
        Integer index = D.i(targetFields.get(key));
        if (index != null) {
            row.createCell(index).setCellValue(toString(key, value));
            return true;
        } else {
            return false;
        }
    }

    private void checkAndSwap(Object data) {

        // With a record size of 500 and a headerSize of 120, the running total grows by 380.
        currentFileSize += calcSize(data);

        if (excelType.checkAndSwap(currentFileSize, getBinding().maxFileSize(), curRowIndex)) {
            // commit disposes the full workbook in its finally block. prepare then starts a new
            // one with a header and tag sheet and resets the size total. If commit throws, no new
            // workbook is prepared.
            commit();
            prepare();
        }
    }

    private void calcHeaderSize() {

        headerSize = D.i(DbUtil.getObjectSize(targetFields));
    }

    @Override
    public void close() {

        // Releases the workbook and any temp file without writing, so rows not yet committed are
        // discarded.
        dispose();
    }

    @Override
    public void commit() {
        // dispose deletes the temp file right after commit(tempFile) returns, so the binding must
        // be done with the file within that call. dispose also runs on failure, so the workbook
        // cannot be reused after commit.
        tempFile = excelType.createTempFile();
        try (OutputStream out = new FileOutputStream(tempFile)) {
            workbook.write(out);
            commit(tempFile);
        } catch (Exception e) {

            throw DataFileError.DATA_FILE_WRITER_ERR.wrap(e);
        } finally {
            dispose();
        }
    }

    private void dispose() {

        excelType.dispose(workbook);
        close(workbook);
        FileUtil.delete(tempFile);
    }

    @Override
    public boolean rollback(Throwable cause) {
        return false;
    }


    /**
     * Rejects map values with a job failure naming the field key, as the message states that Excel
     * export takes only leaf fields. null stays null, and anything else uses toString.
     */
    public static String toString(String key, Object value) {

        if (value instanceof Map) {
            throw new DataFileJobFailException(String.format(ResManager.loadKDString("字段 “%s” 配置错误，Excel不支持导出Map结构的数据，请选择其下层不能再拆分的字段，多语言字段应选择具体语言导出，如 modifier.name.zh_CN", "ExcelFileWriter_4", "isc-iscb-platform-core"), key));
        }
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Walks the definition the way buildColumnNumber does, extending the prefix with each map key
     * and a dot. It writes the dotted name into the column stored at each leaf, so leaf b.c with
     * value 1 puts "b.c" in cell B1.
     */
    private void addHeader(Row row, String key, Map<String, Object> fields) {
        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.SKY_BLUE.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);

        for (Map.Entry<String, Object> entry : fields.entrySet()) {
            if (entry.getValue() instanceof Map) {
                String pre = key + entry.getKey() + ".";
                addHeader(row, pre, (Map<String, Object>) entry.getValue());
            } else {

                Cell cell = row.createCell(D.i(entry.getValue()));
                cell.setCellValue(key + entry.getKey());
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * DbUtil.getObjectSize of the record minus headerSize. The result is added to currentFileSize.
     */
    private long calcSize(Object data) {
        return DbUtil.getObjectSize(data) - headerSize;
    }
}
