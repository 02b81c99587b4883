/*
 * Script function "attach" that adds a byte-array data file to an existing import job. It loads
 * the job by id, rejects content above the configured maximum size, uploads and binds the file
 * through DataFileOpenApi, and returns the size of the content.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class AttachFileFnc implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Arguments are the job id, the file bytes and an optional file name. When no name is
        // given, the upload uses the job's own name instead.
        long jobId = D.l(args[0]);
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, "isc_import_file_job");

        String fileName = null;
        if (args.length > 2) fileName = D.s(args[2]);
        if (((byte[])args[1]).length > DataFileUtils.getMaxFileSize()) {
            throw new IscBizException(String.format(ResManager.loadKDString("文件大小超出限制，最大可导入文件大小为%s字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。", "AttachFileFnc_4",
                    "isc-iscb-platform-core"), DataFileUtils.getMaxFileSize()));
        }
        DataFileOpenApi.attachFile(job, args[1], fileName);
        // 返回附件大小而非附件内容
        return DbUtil.getObjectSize(args[1]);
    }

    public String name() {
        return "attach";
    }

}
