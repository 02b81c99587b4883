/*
 * Decides whether a source row changed since its last sync by comparing its timestamp with the
 * stored log entry. It records the result under #_TS_STATUS and marks unchanged rows to be
 * ignored.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.constant.TimestampStatus;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyTsLog;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.dt.D;

public class TimeStampDataDecorator implements SourceDataDecorator {

	@Override
	public void registerLine(DataCopyParam dataCopyParam) {
		DataCopyDebugger.registerLine(dataCopyParam, "ts_check",
				ResManager.loadKDString("来源数据时间戳检查", "TimeStampDataDecorator_1", "isc-iscb-platform-core"));
	}

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		DataCopyDebugger.trap(param, "ts_check", data, null);
		DynamicObject tsLog = DataCopyTsLog.queryTsLog(param, data);
		TimestampStatus status = calcStatus(tsLog, data, param);
		data.put("#_TS_STATUS", status);
		// EVER_HANDLED rows are not tagged, so a row already handled by this same execution is
		// still passed on.
		if(TimestampStatus.NOT_CHANGED == status) {
			data.put("#_IGNORE_TAG", Boolean.TRUE);
		}
	}

	/**
	 * No log entry gives NOT_FOUND. Differing timestamps give CHANGED, including a log value
	 * paired with a null source value or the reverse. Equal values, or both null, give
	 * EVER_HANDLED when the log's task_id equals the current execution id, and NOT_CHANGED
	 * otherwise. E.g. log "100" and source "100" in the same task give EVER_HANDLED, and in
	 * another task NOT_CHANGED.
	 */
	public static TimestampStatus calcStatus(DynamicObject tsLog, Map<String, Object> src,
			DataCopyProvider param) {
		if (tsLog == null) { // 从未同步
			return TimestampStatus.NOT_FOUND;
		}

		String tsLogTsStr = D.s(tsLog.get("timestamp"));// 日志表记录的时间戳
		String srcTs = DataCopyTsLog.calcProperTsValue(src.get(param.getSourceTsField()));// 来源记录标示最后更新的时间戳

		if (tsLogTsStr != null) {
			return handleLogTsNotNull(tsLog, param, tsLogTsStr, srcTs);
		}
		return handleLogTsNull(tsLog, param, srcTs);
	}

	private static TimestampStatus handleLogTsNull(DynamicObject tsLog, DataCopyProvider param, String srcTs) {
		if (srcTs == null) {// 来源时间戳也为null
			return getStatusWhenTsEqual(tsLog, param);
		}
		return TimestampStatus.CHANGED;
	}

	private static TimestampStatus handleLogTsNotNull(DynamicObject tsLog, DataCopyProvider param, String tsLogTsStr, String srcTs) {
		if (!tsLogTsStr.equals(srcTs)) { // 时间戳不一致或srcTs为null。
			return TimestampStatus.CHANGED;// 来源数据更新了，时间戳不相等。
		}
		return getStatusWhenTsEqual(tsLog, param);
	}

	private static TimestampStatus getStatusWhenTsEqual(DynamicObject tsLog, DataCopyProvider param) {
		String executionId = param.getExecutionId();
		if (executionId != null && executionId.equals(D.s(tsLog.get("task_id")))) {// 时间戳没有变，且是当前的任务
			return TimestampStatus.EVER_HANDLED;
		}
		return TimestampStatus.NOT_CHANGED;
	}

}
