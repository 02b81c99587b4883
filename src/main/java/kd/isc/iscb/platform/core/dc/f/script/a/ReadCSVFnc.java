/*
 * Implements the readCSV script function, which parses CSV bytes into rows through CsvFileReader
 * and DataFileUtils.read, with an optional delimiter and quote flag.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.FileDirectReader;
import kd.isc.iscb.platform.core.dc.f.t.csv.CsvFileReader;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 系统集成平台/新版数据中心
 *    readCSV函数
 *
 */
public class ReadCSVFnc implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // This argument error is thrown outside the try block, so it reaches the script as an
        // IllegalArgumentException rather than a business error.
        if (args.length < 1 || !(args[0] instanceof byte[])) {
            throw new IllegalArgumentException(
                    ResManager.loadKDString("readCSV函数第一个参数请传入字节数组。", "ReadCSVFnc_0",
                            "isc-iscb-platform-core", new Object[0]));
        }

        byte[] bs = (byte[]) args[0];
        // Defaults are a comma delimiter and no quote handling; a second argument replaces the
        // delimiter and a third sets the quote flag.
        String delimiter = ",";
        boolean hasQuot = false;
        if (args.length > 1) {
            delimiter = D.s(args[1]);
        }
        if (args.length > 2) {
            hasQuot = D.x(args[2]);
        }
        try (InputStream in = new ByteArrayInputStream(bs)) {
            FileDirectReader reader = new CsvFileReader(in, delimiter, hasQuot);
            return DataFileUtils.read(reader);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    @Override
    public String name() {
        return "readCSV";
    }

}
