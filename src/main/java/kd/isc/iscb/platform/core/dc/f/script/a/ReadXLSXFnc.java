/*
 * Implements the readXLSX script function, which reads XLSX bytes either as one sheet or as every
 * sheet. With exactly two arguments, the second is taken as a sheet index and that sheet's rows
 * come back through DataFileUtils.read. With any other argument count, the workbook is walked from
 * sheet 0 and a map from sheet name to rows is returned.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.FileDirectReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 系统集成平台/新版数据中心
 * 读取xlsx格式文件脚本函数
 *
 */
public class ReadXLSXFnc implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length < 1 || !(args[0] instanceof byte[])) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("readXLSX函数第一个参数请传入字节数组。", "ReadXLSXFnc_0",
                            "isc-iscb-platform-core", new Object[0]));
        }

        byte[] bs = (byte[]) args[0];

        try (InputStream in = new ByteArrayInputStream(bs)) {
            // Example: readXLSX(bytes, 1) reads only the sheet at index 1, while readXLSX(bytes)
            // or a call with three arguments reads all sheets.
            if (args.length == 2) {
                FileDirectReader reader = new ExcelFileReader(in, D.i(args[1]), ExcelType.XLSX);
                return DataFileUtils.read(reader);
            }
            ExcelFileReader reader = new ExcelFileReader(in, 0, ExcelType.XLSX);
            // 读完所有sheet
            return multiSheetRead(reader);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Rows are collected until readLine returns null, then nextSheet decides whether to continue;
     * the do-while records the first sheet even when it is empty.
     */
    private Map<String, List<List<Object>>> multiSheetRead(ExcelFileReader reader) {
        // A LinkedHashMap keeps the sheets in workbook order.
        Map<String, List<List<Object>>> pages = new LinkedHashMap<>();
        List<List<Object>> res;
        List<Object> list;
        long maxDataSize = DataFileUtils.getMaxDataSize();
        long readBytes = 0L;
        try {
            do {
                res = new LinkedList<>();
                list = reader.readLine();

                while (list != null) {
                    res.add(list);
                    // The running byte total spans all sheets, so the data limit applies to the
                    // whole workbook rather than to each sheet.
                    readBytes = DataFileUtils.calcSizeAndCheck(readBytes, maxDataSize, list);
                    list = reader.readLine();
                }
                pages.put(reader.getCurrentSheetName(), res);

            } while (reader.nextSheet());
        } finally {
            if (reader != null) {
                // The reader is closed even when the size check throws; the byte stream itself is
                // closed by the caller's try-with-resources.
                reader.close();
            }
        }
        return pages;
    }

    @Override
    public String name() {
        return "readXLSX";
    }
}
