/*
 * Records integration events when a business operation runs on entity objects. execute looks up
 * the event triggers bound to the account, entity and operation, and returns early if none match
 * or if it runs in a connector thread. Otherwise it hands the objects to RegisterOpActionQueueX
 * when the tenant's batch property is on, or saves one event row per object per trigger itself. In
 * MQ mode each row is pushed right after its commit; otherwise execute signals PushDataJobHandler
 * once at the end.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingCache.EventArgs;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class RegisterOpActionQueue {

	private static Log logger = LogFactory.getLog(RegisterOpActionQueue.class);

	/**
	 * The property name is the tenant id plus a fixed suffix, and only the exact value "true"
	 * turns it on; a missing property gives false.
	 */
	private static boolean useBatchPusher() {
		String propName = RequestContext.get().getTenantId() + "_ISC_BATCH_PUSHER_ENABLED";
		String batch = System.getProperty(propName);
		return "true".equals(batch);
	}

	public static void execute(String entityKey, String operationKey, DynamicObject[] objects) {
		// Set before the try so the catch block can log it; it stays empty if getPkIds fails.
		String pkIds = "";
		try {
			pkIds = getPkIds(objects);
			String info = String.format(
					ResManager.loadKDString("实体编码：%1$s，操作： %2$s, ID[%3$s]", "RegisterOpActionQueue_2",
							"isc-iscb-platform-core", new Object[0]),
					entityKey, operationKey, pkIds);

			RequestContext rc = RequestContext.get();
			// Initializes the listener for this request context before the binding cache is
			// queried below.
			if (!CacheManager.isInitialized(rc)) {
				IscBizListener.init();
			}

			List<EventArgs> triggers = EventBindingCache.find(rc.getAccountId(), entityKey, operationKey);
			if (triggers == null || triggers.size() == 0) {
				logger.info("isc_event_log: 没有匹配的事件触发方案，数据将被忽略。" + info);
				return;
			}

			if (Util.isConnectorThread()) {
				logger.info("isc_event_log: 连接器线程内的事件将被忽略。" + info);
				return;
			}

			if (useBatchPusher()) {
				RegisterOpActionQueueX.saveBillData(entityKey, operationKey, objects, triggers);
			} else {
				saveBillData(entityKey, operationKey, objects, triggers);
			}

			// In MQ mode each row was already pushed in pushData, so only the non-MQ mode needs
			// this signal.
			if (PushDataJobHandler.isMQType() == false) {
				PushDataJobHandler.dataArrived();
			}
			logger.info("isc_event_log: 事件推送完成。" + info);
		} catch (Exception e) {
			logger.warn("isc_event_log: 单据" + entityKey + "事件推送异常，ID[" + pkIds + "]，原因：" + e.getMessage(), e);
			throw D.e(e);
		}
	}

	/**
	 * Joins primary keys with commas and stops once index 100 is reached, so at most 101 ids are
	 * written and then "...". For example, 150 objects give ids 0 to 100 followed by "...". An
	 * empty array gives "".
	 */
	private static String getPkIds(DynamicObject[] objects) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < objects.length; i++) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(objects[i].getPkValue());
			if (i >= 100) {
				sb.append("...");
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Loops over objects, then triggers. bo is reassigned because the inner call may reload the
	 * whole object, and that reloaded object is used for the remaining triggers.
	 */
	private static void saveBillData(String entityKey, String operationKey, DynamicObject[] objects,
			List<EventArgs> triggers) throws Exception {
		for (DynamicObject bo : objects) {
			for (EventArgs args : triggers) {
				bo = saveBillData(bo, entityKey, operationKey, args);
			}
		}
	}

	private static DynamicObject saveBillData(DynamicObject bo, String entityKey, String operationKey, EventArgs args)
			throws Exception {
		String data = null;
		String error = null;
		Object pkValue = bo.getPkValue();
		// Any Throwable while the map is built is kept as error text, so an event row is still
		// saved with null data and the error.
		try {
			String entity = bo.getDynamicObjectType().getName();
			Map<String, Object> requires = args.getRequiredFields();
			Map<String, Object> src = Collections.<String, Object>emptyMap();
			// Delete operations skip any reload and use the fields of the object that was passed
			// in.
			if (!operationKey.toUpperCase(Locale.ENGLISH).startsWith("DELETE")) {
				if (!CollectionUtils.isEmpty(requires)) {
					// An empty result falls through to the check below, which converts the
					// in-memory object instead.
					src = DynamicObjectReader.read(entity, pkValue, requires);
					if (src.isEmpty()) {
						logger.warn("根据主键查询到的单据为null，将保留原有单据。单据信息是：" + entity + "，" + pkValue + "");
					}
				} else {
					// With no required fields the full object is reloaded. src stays empty, so the
					// check below converts the reloaded object.
					bo = BusinessDataServiceHelper.loadSingle(pkValue, EntityMetadataCache.getDataEntityType(entity));
				}
			}
			if (src.isEmpty()) {
				src = DynamicObjectUtil.object2Map(bo, requires);
			}
			if (!CollectionUtils.isEmpty(requires) && requires.containsKey("$supports_file_copy")) {
				List<Map<String,Object>> attachmentList = AttachmentUtil.getAttachmentList(entity,pkValue);
				src.put("$file_list", attachmentList);
			}
			// These keys are added after the business fields and replace any field with the same
			// name.
			src.put("#EVENT", operationKey);

			RequestContext ctx = RequestContext.get();
			src.put("#UESR_ID", ctx.getCurrUserId());
			src.put("#USER_NAME", ctx.getUserName());
			data = Json.toString(src);

		} catch (Throwable e) {
			error = StringUtil.toString(e);
		}
		// The row is committed before pushData, so a pushed event id refers to a stored row.
		try (Connection cn = TX.getConnection("ISCB", false);) {
			String id = EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, pkValue.toString(),
					args.getIscHub(), args.getTriggerType(), args.getTriggerId(), data, error);
			cn.commit();
			pushData(args, data, id);
		}
		return bo;
	}

	/**
	 * Only acts in MQ mode; in any other mode it does nothing, and delivery depends on the
	 * dataArrived call in execute.
	 */
	static void pushData(EventArgs eventArgs, String data, String eventId) {
		if (PushDataJobHandler.isMQType()) {
			PushDataJobHandler.pushMQ(eventId, eventArgs, data);
		}
	}

}
