/*
 * Reads rows from Excel workbooks through Apache POI, either as lists of cell values (readLine) or
 * as field maps built by SheetDataReadHelper (read). The FileIterator constructor opens files one
 * after another through initWorkBook. For each file it checks that the second sheet carries the
 * marker, reads from the first sheet, and starts at row 1 so the header row is skipped. When a
 * file runs out of rows, the read paths move on to the next file and return null once none is
 * left. The InputStream constructor opens a single workbook and starts at the requested sheet.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileReader;
import kd.isc.iscb.platform.core.dc.f.FileDirectReader;
import kd.isc.iscb.platform.core.dc.f.FileIterator;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.util.except.IscBizException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ExcelFileReader extends DataFileReader implements FileDirectReader {

    private Workbook workbook;
    private Sheet sheet;
    private int curSheetIndex = 0;
    /**
     * Next row to read. readLine post-increments it, initWorkBook sets it to 1 and nextSheet sets
     * it to 0.
     */
    private int curRowIndex = 0;
    private ExcelType excelType;
    private Map<String, List<String>> judgeFields;
    private SheetDataReadHelper readHelper;

    public ExcelFileReader(FileIterator it, Map<String, List<String>> judgeFields, ExcelType excelType) throws Exception {
        super(it);
        this.excelType = excelType;
        this.judgeFields = judgeFields;
        initWorkBook();
    }

    /**
     * Reads one stream with no tag check. sheetIndex is zero-based, so a workbook with 3 sheets
     * accepts 0 to 2 and rejects 3 with a localized error.
     */
    public ExcelFileReader(InputStream in, int sheetIndex, ExcelType excelType) throws Exception {

        this.excelType = excelType;
        workbook = excelType.initReaderWorkBook(in);

        if (sheetIndex >= workbook.getNumberOfSheets()) {
            throw new IscBizException(String.format(ResManager.loadKDString("%1$s超出最大索引页数，当前Excel文件共 %2$s页sheet", "ExcelFileReader_6", "isc-iscb-platform-core"), sheetIndex, workbook.getNumberOfSheets()));
        }
        this.curSheetIndex = sheetIndex;
        this.sheet = workbook.getSheetAt(sheetIndex);
    }

    @Override
    public int getTotalCount() {

        // No count is computed; callers always get -1.
        return -1;
    }

    @Override
    public List<Object> readLine() {

        try {
            // A null row is taken as the end of the current file. The next file is opened and its
            // row 1 is tried once, and a second null ends reading.
            Row row = sheet.getRow(curRowIndex++);
            if (row == null) {
                if (!initWorkBook()) {
                    return null;
                }
                row = sheet.getRow(curRowIndex++);
            }
            if (row == null) {
                return null;
            }
            // getLastCellNum is one past the last cell and -1 for a row without cells, hence the
            // clamp. Cells in A and C give 3 entries, and B is passed to excelType.getValue as a
            // null cell.
            int num = Math.max(row.getLastCellNum(), 0);
            List<Object> list = new ArrayList<>(num);

            for (int i = 0; i < num; i++) {
                Cell cell = row.getCell(i);
                list.add(excelType.getValue(cell));
            }

            return list;
        } catch (Exception e) {

            // Any failure, including one from opening the next file, is rethrown wrapped as a
            // reader failure.
            throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
        }
    }

    @Override
    public Map<String, Object> read() {

        try {
            Map<String, Object> data = readHelper.read();
            // A null from the helper means the current sheet is used up. The loop opens further
            // files until one yields data or none is left.
            while (data == null) {
                if (!initWorkBook()) {
                    return null;
                }
                data = readHelper.read();
            }
            return data;
        } catch (Exception e) {

            throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
        }
    }

    /**
     * Moves to the following sheet of the same workbook and restarts at row 0, so unlike
     * initWorkBook it does not skip a header row. On the last sheet it returns false and leaves
     * the position unchanged.
     */
    public boolean nextSheet() {

        if (curSheetIndex + 1 < workbook.getNumberOfSheets()) {
            sheet = workbook.getSheetAt(++curSheetIndex);
            curRowIndex = 0;
            return true;
        } else {
            return false;
        }
    }

    public String getCurrentSheetName() {
        if (sheet != null) {
            return sheet.getSheetName();
        }
        return "";
    }

    /**
     * Builds nested maps from a field path. With fields {a,b,c}, value 5 and index 0, it puts a ->
     * {b -> {c -> 5}} into data, giving each level below the first a new HashMap. index must
     * address an element of a non-empty fields array.
     */
    public static Object parseObj(Map<String, Object> data, Object value, String[] fields, int index) {

        if (index == fields.length - 1) {
            data.put(fields[index], value);
            return data;
        }

        Object obj = parseObj(new HashMap<>(), value, fields, index + 1);
        data.put(fields[index], obj);
        return data;
    }

    @Override
    public void close() {

        close(workbook);
    }

    private boolean initWorkBook() throws IOException {

        // The previous workbook is closed before the next stream is opened, so only one workbook
        // is held at a time.
        close();
        InputStream in = nextFileStream();
        if (in == null) {
            return false;
        }
        workbook = excelType.initReaderWorkBook(in);
        // Rejects a file without the marker before any data is read. The result is ignored because
        // the method returns only true or throws.
        hasTag();
        sheet = workbook.getSheetAt(0);
        curRowIndex = 1;
        readHelper = new SheetDataReadHelper(sheet, judgeFields, ExcelType.XLSX);
        return true;
    }

    /**
     * Scans column A of rows 0 to 6 on the second sheet, where ExcelFileWriter.addTag writes its
     * tag keys, for connection_type_number. A missing sheet, row or cell, or a non-text cell,
     * raises an exception that is wrapped in the same job failure as an absent marker.
     */
    private boolean hasTag() {
        Sheet sheet = null;
        try {
            sheet = workbook.getSheetAt(1);
            for (int i = 0; i < 7; i++) {
                Row row = sheet.getRow(i);
                Cell cell = row.getCell(0);
                String type = cell.getStringCellValue();
                if ("connection_type_number".equals(type)) {
                    return true;
                }
            }
        } catch (Exception e) {
            throw new DataFileJobFailException(ResManager.loadKDString("不存在可供辨识的标识，请在文件开头添加模板中的标识。", "ExcelFileReader_3", "isc-iscb-platform-core"), e);
        }
        throw new DataFileJobFailException(ResManager.loadKDString("不存在可供辨识的标识，请在文件开头添加模板中的标识。", "ExcelFileReader_3", "isc-iscb-platform-core"));
    }


}
