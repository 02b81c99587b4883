/*
 * Script function "createJob" that creates an import job from the data-file function object passed
 * as its first argument and returns the new job's primary key. An optional second argument names
 * the job.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class CreateDataFileJobFnc implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        DataFileFunction source = (DataFileFunction) args[0];
        // A null first argument gets through the cast and is rejected here. A non-null object of
        // another type fails at the cast instead.
        Assert.notNull(source, ResManager.loadKDString("第一个参数请传入数据导入任务。", "CreateDataFileJobFnc_0", "isc-iscb-platform-core"));
        DynamicObject trigger = source.getDynamicObject();
        String jobName = null;
        if (args.length > 1) jobName = D.s(args[1]);

        // Only a trigger whose entity type name equals the import trigger form id gets a job. Any
        // other trigger reaches the exception below without creating anything.
        if (DataFileAction.IMPORT.getTriggerFormId().equals(trigger.getDataEntityType().getName())) {
            DynamicObject job = DataFileOpenApi.createJob(jobName, source.getDynamicObject(), DataFileAction.IMPORT, DataFileUtils.InitType.FUNC);
            return job.getPkValue();

        }
        throw new IscBizException(ResManager.loadKDString("DataFile.createJob只支持数据导入结果的创建。", "CreateDataFileJobFnc_1", "isc-iscb-platform-core"));
    }

    public String name() {
        return "createJob";
    }

}
