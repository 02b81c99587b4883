/*
 * Runs one data comparison execution. The constructor loads the comparison scheme and its linked
 * data copy scheme to build the parameters. run picks the strategy named by those parameters,
 * initialises it with an input built from the same parameters, and executes it. While it runs, the
 * execution id is registered with SignalManager so the strategy can call checkCancelSignal, and
 * the running flag is read by DataCompTaskState.
 */
package kd.isc.iscb.platform.core.datacomp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.factory.StrategyFactory;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.param.DataCompSchema;
import kd.isc.iscb.platform.core.datacomp.strategy.CompStrategy;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;

/**
 * 数据对比的执行器：按执行记录的对比策略，对比源单与目标单
 */
public class DataCompRunner {

	private final DataCompParam param;
	/**
	 * volatile because the monitoring task reads it on another thread while run sets it on the
	 * executing thread.
	 */
	private volatile boolean running;

	public DataCompRunner(DynamicObject execution) {
		DynamicObject dataComp = execution.getDynamicObject("data_comp");
		DynamicObject comp = DataCompSchema.get(D.l(dataComp.getPkValue()));
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(comp.get("data_copy_id"), "isc_data_copy");
		this.param = new DataCompParam(execution, schema);
	}

	public DataCompParam getParam() {
		return param;
	}

	public boolean isRunning() {
		return running;
	}

	public void run() {
		String taskId = param.getExecutionId();
		CompStrategy strategy = StrategyFactory.getService(param.getStrategy());
		DataCompInput input = new DataCompInput(param);
		// The flag is set and the task registered only after the strategy and input are created,
		// so a failure while creating them leaves neither changed.
		running = true;
		SignalManager.registerTask(taskId);
		try {
			strategy.init(input);
			strategy.execute(this);
		} finally {
			running = false;
			SignalManager.unregisterTask(taskId);
			try {
				strategy.dispose();
			} finally {
				input.dispose();
			}
		}
	}

	/**
	 * 检查撤销信号，收到撤销请求时抛出 TaskCancelException
	 */
	public void checkCancelSignal() throws TaskCancelException {
		SignalManager.checkCancelSignal();
	}

	@Override
	public String toString() {
		return param.getExecutionId();
	}
}
