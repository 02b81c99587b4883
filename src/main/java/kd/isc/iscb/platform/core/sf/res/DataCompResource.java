/*
 * Exposes a data comparison scheme to scripts as a callable function. Each call creates an
 * execution record from the scheme and the optional parameter map. It then runs the comparison on
 * the calling thread with a Refresher that only remembers failure or cancellation, and rethrows
 * that error if one was recorded. Otherwise it reloads the execution record and returns its id,
 * number and state.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 数据对比方案资源：在脚本中以 别名(参数Map) 同步执行数据对比，返回执行实例的ID、编码、状态
 */
public class DataCompResource extends Resource {

	public DataCompResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new NativeFunction() {
			@SuppressWarnings("unchecked")
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				// Only a Map first argument is used as parameters; no argument, or an argument of
				// any other type, falls back to an empty map.
				Map<String, Object> params = args.length > 0 && args[0] instanceof Map ? (Map<String, Object>) args[0]
						: Collections.<String, Object> emptyMap();
				DynamicObject exe = DataCompTask.createExe(getDynamicObject(), params, DataCompTask.InitType.SF_SYNC);
				long taskId = exe.getLong("id");
				Refresher refresher = new Refresher();
				// Invoked with run() on the current thread, so the comparison has finished before
				// the error check and reload below.
				new DataCompThread(taskId, refresher).run();
				if (refresher.getError() != null) {
					throw D.e(refresher.getError());
				}
				DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "isc_data_comp_exe");
				Map<String, Object> result = new LinkedHashMap<String, Object>(4);
				result.put("id", task.get("id"));
				result.put("number", task.get("number"));
				result.put("state", task.get("state"));
				return result;
			}

			@Override
			public String name() {
				return DataCompResource.this.name();
			}
		};
	}

	/**
	 * 服务流程中同步执行数据对比时的进度接收者：不刷新界面，只记录失败或撤销
	 */
	public static class Refresher implements IProgressRefresher {
		private int done;
		private int total;
		private Throwable error;

		/**
		 * Keeps the latest counts for the failure message and returns done unchanged.
		 */
		public int refresh(int done, int total) {
			this.done = done;
			this.total = total;
			return done;
		}

		public int refresh(int done, int total, int noExist, int noUpdate, int noSame) {
			return refresh(done, total);
		}

		/**
		 * Overwrites done with the success plus error count, while total stays as set by the last
		 * refresh. For example, 8 successes and 2 errors after refresh(5, 20) make the failure
		 * message report 10/20.
		 */
		public void setCount(int sucCount, int errCount) {
			this.done = sucCount + errCount;
		}

		public void reset() {
			done = 0;
			error = null;
		}

		public void notifyCancel() {
			error = new TaskCancelException(ResManager.loadKDString("数据对比已撤销。", "DataCompResource_0", "isc-iscb-platform-core"));
		}

		public void notifyError() {
			error = new IscBizException(String.format(ResManager.loadKDString("数据对比执行失败（已处理%1$s/%2$s）。", "DataCompResource_1",
					"isc-iscb-platform-core"), done, total));
		}

		public Throwable getError() {
			return error;
		}
	}
}
