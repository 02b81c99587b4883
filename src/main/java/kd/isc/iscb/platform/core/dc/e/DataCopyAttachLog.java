/*
 * Creates one isc_attachment_log record for an attachment within the current execution and saves
 * it at once. The record starts in state "C", and its created and updated times share the same
 * timestamp. The saved object is returned to the caller.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 附件集成日志：每个附件文件的一次传输记一条，状态由 DataCopyAttachment 推进（R 执行中、S 成功、F 失败、I 忽略）
 */
public class DataCopyAttachLog {

	private static final String ENTITY = "isc_attachment_log";

	public static DynamicObject saveAttachLog(DataCopyParam setting, DynamicObject attachInfo) {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		log.set("attachment", attachInfo);
		log.set("execution", setting.getExecution());
		log.set("state", "C");
		log.set("created_time", now);
		log.set("updated_time", now);
		SaveServiceHelper.save(new DynamicObject[] { log });
		return log;
	}
}
