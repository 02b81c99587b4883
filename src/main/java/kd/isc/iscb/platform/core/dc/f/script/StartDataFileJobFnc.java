package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 启动（异步执行）已创建的数据导入/导出任务：obj.startJob(jobId)
 */
public class StartDataFileJobFnc implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		DataFileFunction source = (DataFileFunction) args[0];
		Assert.notNull(source, ResManager.loadKDString("第一个参数请传入数据导入任务或数据导出任务。", "StartDataFileJobFnc_0",
				"isc-iscb-platform-core"));
		if (args.length < 2 || args[1] == null) {
			throw new IscBizException(ResManager.loadKDString("请传入要启动的任务ID。", "StartDataFileJobFnc_1",
					"isc-iscb-platform-core"));
		}
		DataFileAction action = DataFileAction.getActionByObj(source.getDynamicObject());
		DynamicObject job = BusinessDataServiceHelper.loadSingle(args[1], action.getJobFormId());
		action.startJob(job);
		return job.getPkValue();
	}

	@Override
	public String name() {
		return "startJob";
	}
}
