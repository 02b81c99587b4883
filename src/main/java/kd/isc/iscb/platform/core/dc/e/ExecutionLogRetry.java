/*
 * Re-runs one integration from the source data saved in an isc_data_copy_exec_log record. It
 * builds a DataCopyRunner from the log's owner, which is the execution, trigger or schema, reading
 * from a list over the saved rows. The log is updated through DataCopyTask.updateLog both when the
 * run throws and when it finishes. A thrown run, or a last target whose $action is FAILED, ends in
 * a HandledException.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;

/**
 * 按数据集成日志（isc_data_copy_exec_log）中保存的源数据重新执行一次数据集成，并把结果更新到该日志。
 * <br>重试失败时抛出 HandledException（日志已更新）。
 */
public class ExecutionLogRetry {

	private static final String ENTITY_LOG = "isc_data_copy_exec_log";

	public static void execute(Object logId) {
		DynamicObject log = BusinessDataServiceHelper.loadSingle(ENTITY_LOG, new QFilter[] { new QFilter("id", "=", logId) });
		if (log == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据集成日志（%s）不存在。", "ExecutionLogRetry_0",
					"isc-iscb-platform-core", new Object[0]), logId));
		}
		execute(log);
	}

	public static void execute(DynamicObject log) {
		List<Map<String, Object>> data = getSourceData(log);
		// The runner gets no writer and no filter parameters, so the target write follows the
		// owner's own scheme.
		DataCopyRunner runner = new DataCopyRunner(getOwner(log), new ListAsReader<Map<String, Object>>(data), null,
				null);
		try {
			runner.run();
		} catch (Throwable e) {
			// The log is updated with the run's error before the error is wrapped in a
			// HandledException.
			DataCopyTask.updateLog(log, runner, e);
			throw new HandledException(e);
		}
		DataCopyTask.updateLog(log, runner, null);
		Map<String, Object> tar = runner.getLastTar();
		// The run can finish without throwing and still fail its row. In that case the failure is
		// reported with the log's message field as read here.
		if (tar != null && SaveDataType.FAILED.equals(tar.get("$action"))) {
			throw new HandledException(new IscBizException(D.s(log.get("message"))));
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> getSourceData(DynamicObject log) {
		String json = D.s(log.get("source_data_tag"));
		if (json == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("数据集成日志（%s）没有保存源数据，无法重试。",
					"ExecutionLogRetry_1", "isc-iscb-platform-core", new Object[0]), log.getPkValue()));
		}
		// The saved source may be a JSON array of rows or one JSON object; a single object is
		// wrapped as a one-row list.
		Object data = JSON.parse(json);
		if (data instanceof List) {
			return (List<Map<String, Object>>) data;
		}
		return Collections.singletonList((Map<String, Object>) data);
	}

	/**
	 * 重试的依据：优先用日志所属的执行实例，其次启动方案、集成方案
	 */
	private static DynamicObject getOwner(DynamicObject log) {
		// The owner is chosen as the execution first, then the trigger, then the schema. Each is
		// reloaded in full by its primary key, and a log with none of the three cannot be retried.
		DynamicObject obj = log.getDynamicObject("data_copy_execution");
		if (obj != null) {
			return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_data_copy_execution");
		}
		obj = log.getDynamicObject("data_copy_trigger");
		if (obj != null) {
			return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_data_copy_trigger");
		}
		obj = log.getDynamicObject("data_copy_schema");
		if (obj != null) {
			return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "isc_data_copy");
		}
		throw new IscBizException(String.format(ResManager.loadKDString("数据集成日志（%s）没有关联的集成方案，无法重试。",
				"ExecutionLogRetry_2", "isc-iscb-platform-core", new Object[0]), log.getPkValue()));
	}
}
