/*
 * Implements the uploadFile script function, which takes a file name in the first argument and a
 * byte array in the second. It validates both and uploads the bytes to the file server, returning
 * whatever DataFileUtils.uploadFileToServer yields. Validation runs before any stream is opened,
 * so rejected input never reaches the server.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 系统集成平台/新版数据中心
 *  上传文件到服务器
 *
 */
public class UploadFileFnc implements NativeFunction {

    /**
     * Used only to name the function in the I/O error message; it matches the value name()
     * returns.
     */
    private static final String FUNC_NAME = "uploadFile";

    @Override
    public String name() {
        return "uploadFile";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Arguments come file name first, content second; the content must already be a byte array
        // or the cast fails.
        byte[] content = (byte[]) args[1];
        String filename = D.s(args[0]);
        checkParams(content, filename);
        try (InputStream in = new ByteArrayInputStream(content)) {
            return DataFileUtils.uploadFileToServer(in, filename);
        } catch (IOException e) {
            throw new IscBizException(
                    String.format(
                            ResManager.loadKDString("%s 将字节数据持久化到文件服务器失败。",
                                    "UploadFileFnc_7", "isc-iscb-platform-core", new Object[0]),
                            FUNC_NAME),
                    e);
        }
    }

    /**
     * 函数参数校验
     *
     * @param content
     * @param filename
     */
    private void checkParams(byte[] content, String filename) {
        // Checks run in order: missing name, then null or empty content, then size.
        if (filename == null) {
            throw new IscBizException(ResManager.loadKDString("uploadFile函数调用中，文件名不能为空",
                    "UploadFileFnc_1", "isc-iscb-platform-core", new Object[0]));
        }
        if (content == null || content.length == 0) {
            throw new IscBizException(ResManager.loadKDString(
                    "使用uploadFile脚本函数上传的文件内容为空，请检查", "UploadFileFnc_2", "isc-iscb-platform-core",
                    new Object[0]));
        }
        // Only sizes strictly above the limit are rejected. With a maximum of 1000 bytes, a
        // 1000-byte file passes and a 1001-byte file fails, and the message reports both numbers.
        if (content.length > DataFileUtils.getMaxFileSize()) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString(
                            "文件大小超出限制，最大可上传文件大小为%1$s字节，当前文件大小%2$s字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。",
                            "UploadFileFnc_8", "isc-iscb-platform-core", new Object[0]),
                    DataFileUtils.getMaxFileSize(), content.length));
        }
    }
}
