/*
 * Script function getState reads the state of an import or export job, given the task object and a
 * job id.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.util.script.core.NativeFunction;

public class GetJobStateFnc implements NativeFunction {
	public Object call(ScriptContext ctx, Object[] args) {
		DataFileFunction dataFileFnc = (DataFileFunction) args[0];
		Assert.notNull(dataFileFnc,
				ResManager.loadKDString("第一个参数请传入数据导入任务或数据导出任务。", "GetJobStateFnc_0", "isc-iscb-platform-core", new Object[0]));
		DynamicObject dataGroove = dataFileFnc.getDynamicObject();
		Object jobId = args[1];
		DataFileAction action = DataFileAction.getActionByObj(dataGroove);
		// The job form comes from the task's action, so one function serves both import and export
		// jobs. args[1] must be the id of a job of that form, and only id and state are loaded.
		DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, action.getJobFormId(), "id,state");
		return job.getString("state");
	}

	public String name() {
		return "getState";
	}
}
