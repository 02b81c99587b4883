/*
 * Keeps the latest background-processing error per type and resource id in isc_exception_log. save
 * first deletes any earlier record for the pair and then inserts a new one. delete removes the
 * record once processing succeeds again.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 后台处理的异常记录：按类型和对象记录最近一次异常，处理恢复正常后删除
 */
public class IscExceptionLog {

	private static final String ENTITY = "isc_exception_log";

	public static void save(String type, long resId, Throwable e) {
		// Deleting first leaves at most one record per pair, as long as records are written only
		// through this method.
		delete(type, resId);
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		log.set("type", type);
		log.set("res_id", resId);
		// The cascaded message is passed to StringUtil.trim with a limit of 255, and the full
		// stack trace goes to its own field.
		log.set("message", StringUtil.trim(StringUtil.getCascadeMessage(e), 255));
		log.set("stack_trace", StringUtil.toString(e));
		log.set("created_time", new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	public static void delete(String type, long resId) {
		DeleteServiceHelper.delete(ENTITY, new QFilter[] { new QFilter("type", "=", type), new QFilter("res_id", "=", resId) });
	}
}
