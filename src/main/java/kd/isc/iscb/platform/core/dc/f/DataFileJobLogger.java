package kd.isc.iscb.platform.core.dc.f;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据导入导出任务的日志：任务单据的状态和计数，以及导入时逐行的数据日志
 */
public class DataFileJobLogger {

	/** 数据导入的逐行日志 */
	private static final String ENTITY_ISC_IMPORT_FILE_LOG = "isc_import_file_log";

	private static final String STATE = "state";
	private static final String STACK_TRACE = "stack_trace";
	private static final String STACK_TRACE_TAG = "stack_trace_tag";
	private static final int MAX_LENGTH = 150;

	public static void saveStartLog(DynamicObject job, Counter counter) {
		job.set(STATE, "R");
		job.set("start_time", new Timestamp(counter.getStartTime()));
		job.set(STACK_TRACE, null);
		job.set(STACK_TRACE_TAG, null);
		refreshCounter(job, counter);
		save(job);
	}

	public static void saveStartLogForImport(DynamicObject job, Counter counter, DataCopyConsumer consumer) {
		counter.setBatchSize(consumer.getBatchSize());
		saveStartLog(job, counter);
	}

	public static void saveSuccessLog(DynamicObject job, Counter counter) {
		int failed = counter.getFailedCount();
		int done = counter.getSuccessCount() + counter.getIgnoredCount();
		String state;
		if (failed == 0) {
			state = "S";
		} else if (done > 0) {
			state = "P";
		} else {
			state = "F";
		}
		finish(job, counter, state, null);
	}

	public static void saveErrorLog(DynamicObject job, Throwable e, Counter counter) {
		finish(job, counter, e instanceof TaskCancelException ? "X" : "F", e);
	}

	public static void saveErrorLogForImport(DataFileJob fileJob, Throwable e, Counter counter) {
		saveErrorLog(fileJob.getJob(), e, counter);
	}

	private static void finish(DynamicObject job, Counter counter, String state, Throwable e) {
		job.set(STATE, state);
		job.set("end_time", new Timestamp(System.currentTimeMillis()));
		if (e != null) {
			String s = StringUtil.toString(e);
			job.set(STACK_TRACE, StringUtil.trim(s, MAX_LENGTH));
			job.set(STACK_TRACE_TAG, s);
		}
		refreshCounter(job, counter);
		save(job);
	}

	/** 把计数写到任务单据上（不保存） */
	private static void refreshCounter(DynamicObject job, Counter counter) {
		int done = counter.getSuccessCount() + counter.getFailedCount() + counter.getIgnoredCount();
		// 总数事先未知（-1）或少于已处理数时，以已处理数为准
		job.set("total_count", Math.max(counter.getTotalCount(), done));
		job.set("success_count", counter.getSuccessCount());
		job.set("failed_count", counter.getFailedCount());
		job.set("ignored_count", counter.getIgnoredCount());
	}

	/** 单行数据导入成功 */
	public static void writeSuccessLog(Map<String, Object> tar, DataFileJob fileJob) {
		Object action = tar == null ? null : tar.get("$action");
		String state = SaveDataType.NOP.name().equals(D.s(action)) ? "N" : "S";
		saveDataLog(fileJob, tar, state, D.s(action));
	}

	/** 单行数据导入失败；data 为 null 表示提交时整体失败 */
	public static void writeFailLog(Map<String, Object> data, DataFileJob fileJob, Throwable e) {
		saveDataLog(fileJob, data, "F", StringUtil.toString(e));
	}

	/** 批量提交时失败的数据 */
	public static void writeBatchFailLog(List<Object> failed, DataFileJob fileJob, String message) {
		for (Object item : failed) {
			String s = message;
			if (item instanceof Map) {
				Object error = ((Map<?, ?>) item).remove("$error_message");
				if (error != null) {
					s = D.s(error);
				}
			}
			saveDataLog(fileJob, item, "F", s);
		}
	}

	private static void saveDataLog(DataFileJob fileJob, Object data, String state, String message) {
		DynamicObject job = fileJob.getJob();
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_IMPORT_FILE_LOG);
		log.set("id", IDService.get().genLongId());
		log.set("job", job.getPkValue());
		log.set("trigger", job.get("trigger"));
		log.set("server_id", NetUtil.getServerId());
		log.set("created_time", new Timestamp(System.currentTimeMillis()));
		log.set(STATE, state);
		log.set("message", StringUtil.trim(message, MAX_LENGTH));
		log.set("message_tag", message != null && message.length() > MAX_LENGTH ? message : null);
		String json = data == null ? null : Json.toString(data);
		log.set("data", StringUtil.trim(json, MAX_LENGTH));
		log.set("data_tag", json);
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	private static void save(DynamicObject job) {
		SaveServiceHelper.save(new DynamicObject[] { job });
	}
}
