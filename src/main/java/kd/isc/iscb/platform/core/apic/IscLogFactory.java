/*
 * Keeps API call log records in the database through one shared LogService. saveLog stores the
 * record when a call starts. updateLog later marks it as succeeded or failed, stamps the end time,
 * writes a shortened text of the result and saves the record again. getLogService hands out the
 * same instance each time.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * API调用日志（isc_apic_log）的记录服务
 */
public class IscLogFactory {

	public interface LogService {
		/** 保存调用开始时的日志 */
		void saveLog(DynamicObject log);

		/** 调用结束时更新日志：result为异常时记为失败 */
		void updateLog(DynamicObject log, Object result, DynamicObject apiObj);
	}

	private static final LogService DB_LOG_SERVICE = new LogService() {
		@Override
		public void saveLog(DynamicObject log) {
			SaveServiceHelper.save(new DynamicObject[] { log });
		}

		@Override
		public void updateLog(DynamicObject log, Object result, DynamicObject apiObj) {
			String s;
			// A Throwable result counts as a failure (state F) and its exception text is stored.
			// Any other result is state S and is stored as JSON text.
			if (result instanceof Throwable) {
				log.set("state", "F");
				s = StringUtil.toString((Throwable) result);
			} else {
				log.set("state", "S");
				s = Json.toString(result);
			}
			log.set("end_time", new Timestamp(System.currentTimeMillis()));
			// Both result columns are optional on the log entity, so each is written only when the
			// entity has it. result is trimmed to 200, and result_tag to the configured API log
			// parameter size.
			if (log.containsProperty("result")) {
				log.set("result", StringUtil.trim(s, 200));
			}
			if (log.containsProperty("result_tag")) {
				log.set("result_tag", StringUtil.trim(s, IscApiSetting.getApiLogParamSize()));
			}
			SaveServiceHelper.save(new DynamicObject[] { log });
		}
	};

	public static LogService getLogService() {
		return DB_LOG_SERVICE;
	}
}
