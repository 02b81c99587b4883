/*
 * Implements the uploadFile2 script function, which takes a single map argument and validates it
 * through FileUtil.checkParams. It then stores the map's content bytes on the file server under
 * the given file name, app id, form id and primary key. The value returned by
 * DataFileUtils.uploadFileToServer is passed straight back to the script.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 系统集成平台/新版数据中心
 *  uploadFile2脚本函数
 *
 */
public class UploadFile implements NativeFunction {

    @Override
    public String name() {
        return "uploadFile2";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Only the first argument is examined; anything other than a Map is rejected with a
        // localized error.
        if (!(args[0] instanceof Map)) {
            throw new IscBizException(
                    ResManager.loadKDString("uploadFile2函数入参必须为map", "UploadFile_0", "isc-iscb-platform-core",
                            new Object[0]));
        }
        Map<String, Object> map = (Map<String, Object>) args[0];
        FileUtil.checkParams(name(), map);

        byte[] content = (byte[]) map.get("content");
        String filename = D.s(map.get("fileName"));
        String appId = D.s(map.get("appId"));
        String formID = D.s(map.get("formId"));
        // When pkId is absent, a newly generated long id is used instead, so the upload is never
        // keyed by null.
        Object pkId = (map.get("pkId") == null ? IDService.get().genLongId() : map.get("pkId"));

        try (InputStream in = new ByteArrayInputStream(content)) {
            return DataFileUtils.uploadFileToServer(in, filename, appId, formID, pkId);
        } catch (IOException e) {
            throw new IscBizException(
                    String.format(
                            ResManager.loadKDString("%s函数将字节数据持久化到文件服务器失败。", "UploadFile_1",
                                    "isc-iscb-platform-core", new Object[0]),
                            name()),
                    e);
        }
    }
}
