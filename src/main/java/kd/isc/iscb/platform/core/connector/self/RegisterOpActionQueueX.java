/*
 * Batch variant of event recording. Each trigger is handled in turn: the whole group of objects
 * becomes a list of field maps, attachment and event metadata are added to every map, and the list
 * is stored either as one combined row under a synthetic id or as one row per object. The objects
 * can first be split into groups whose size comes from a tenant property. If a trigger fails, the
 * failure is logged and stored as an error row with empty data, and the other triggers still run.
 * MQ pushing reuses RegisterOpActionQueue.pushData.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.EventBindingCache.EventArgs;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.data.ArrayUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class RegisterOpActionQueueX {

	private static final Log LOGGER = LogFactory.getLog(RegisterOpActionQueueX.class);

	static void saveBillData(String entityKey, String operationKey, DynamicObject[] objects,
			List<EventArgs> triggers) throws SQLException {
		// The group size comes from the tenant property ISC_BATCH_PUSHER_SIZE. A value of zero or
		// less keeps all objects in one call.
		int batchPusherSize = D.i(SystemPropertyUtils.getProptyByTenant("ISC_BATCH_PUSHER_SIZE", RequestContext.get().getTenantId()));
		if (batchPusherSize <= 0) {
			//不拆分
			innerSaveBillData(entityKey,operationKey,objects,triggers);
		} else {
			List<List<DynamicObject>> split = ArrayUtils.split(objects, batchPusherSize);
			for (List<DynamicObject> dynamicObjects : split) {
				innerSaveBillData(entityKey,operationKey,dynamicObjects.toArray(new DynamicObject[0]),triggers);
			}
		}
	}

	/**
	 * The catch is per trigger, so one trigger's failure does not stop the others. The error row
	 * records the object count but carries no data.
	 */
	private static void innerSaveBillData(String entityKey, String operationKey, DynamicObject[] objects, List<EventArgs> triggers) throws SQLException {
		for (EventArgs args : triggers) {
			try {
				// May return a copy with "id" added, so rows can later be keyed by their primary
				// key.
				Map<String, Object> requires = getRequiredFields(args);
				List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>(objects.length);
				dynamicObjectsToJson(batch, objects, requires,entityKey, operationKey);
				// 获取附件列表 (FILE_LIST 列)
				appendAttachmentInfo(entityKey, operationKey, requires, batch);
				appendEventInfo(batch, operationKey);
				saveEventData(entityKey, operationKey, args, batch);
			} catch (Exception e) {
				LOGGER.warn(String.format("批量数据推送失败，实体：%s，操作：%s，触发方案id：%s，类型：%s，数据条数：%d，ID列表: [%s]", entityKey, operationKey,
						args.getTriggerId(), args.getTriggerType(), objects.length, getPkIds(objects)), e);
				saveBatchError(entityKey, operationKey, args, Collections.<Map<String, Object>>emptyList(),
						objects.length, StringUtil.toString(e));
			}
		}
	}

	private static String getPkIds(DynamicObject[] objects) {
		StringBuilder sb = new StringBuilder();
		for (int i =0; i < objects.length;i++) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			DynamicObject o = objects[i];
			sb.append(o.getPkValue());
			if (i >= 100) {
				sb.append("...");
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * The delete check comes first, so deletes never reload. Otherwise, with no required fields
	 * the objects are fully reloaded, and with required fields only those fields are read by id.
	 */
	private static void dynamicObjectsToJson(List<Map<String, Object>> batch, DynamicObject[] objects,
			Map<String, Object> requires, String entityKey, String operationKey) {
		if (operationKey.toUpperCase(Locale.ENGLISH).startsWith("DELETE")) {
			objectsToListForDeleteAction(objects, requires, batch);
		} else if (CollectionUtils.isEmpty(requires)) {
			objectsToListWithAllFields(entityKey, objects, batch);
		} else {
			objectsToListWithRequiredFields(entityKey, objects, requires, batch);
		}
	}

	/**
	 * Adds the same metadata keys as the single-object path, using the current request context's
	 * user.
	 */
	private static void appendEventInfo(List<Map<String, Object>> batch, String operationKey) {
		RequestContext ctx = RequestContext.get();
		for (Map<String, Object> src : batch) {
			src.put("#EVENT", operationKey);
			src.put("#UESR_ID", ctx.getCurrUserId());
			src.put("#USER_NAME", ctx.getUserName());
		}
	}

	/**
	 * Null or empty maps are returned unchanged. Otherwise "id" is added to a new map, leaving the
	 * trigger's own map untouched. saveRowByRow and appendAttachmentInfo both read row.get("id").
	 */
	private static Map<String, Object> getRequiredFields(EventArgs args) {
		Map<String, Object> requires = args.getRequiredFields();
		if (CollectionUtils.isEmpty(requires)) {
			return requires;
		}
		if (!requires.containsKey("id")) {
			Map<String, Object> dup = new HashMap<String, Object>(requires.size() + 1);
			dup.put("id", 1);
			dup.putAll(requires);
			requires = dup;
		}
		return requires;
	}

	/**
	 * Reads the required fields of all objects in a single DynamicObjectReader.read call with the
	 * collected primary keys.
	 */
	private static void objectsToListWithRequiredFields(String entityKey, DynamicObject[] objects,
			Map<String, Object> requires, List<Map<String, Object>> batch) {
		List<Object> idList = new ArrayList<Object>(objects.length);
		for (int i = 0; i < objects.length; i++) {
			Object id = objects[i].getPkValue();
			idList.add(id);
		}
		batch.addAll(DynamicObjectReader.read(entityKey, idList, requires));
	}

	/**
	 * Bulk-loads all objects and removes each returned key from idSet. Objects the load did not
	 * return are then added from their in-memory form. For example, with inputs A, B and C where
	 * the load returns A and C, the rows are reloaded A, reloaded C, then in-memory B.
	 */
	private static void objectsToListWithAllFields(String entityKey, DynamicObject[] objects,
			List<Map<String, Object>> batch) {
		MainEntityType entity = EntityMetadataCache.getDataEntityType(entityKey);
		Object[] pkArray = new Object[objects.length];
		Map<Object, DynamicObject> idSet = new HashMap<Object, DynamicObject>(objects.length);
		for (int i = 0; i < objects.length; i++) {
			Object id = objects[i].getPkValue();
			pkArray[i] = id;
			idSet.put(id, objects[i]);
		}
		for (DynamicObject bo : BusinessDataServiceHelper.load(pkArray, entity)) {
			idSet.remove(bo.getPkValue());
			batch.add(DynamicObjectUtil.object2Map(bo));
		}
		for (DynamicObject bo : idSet.values()) {
			batch.add(DynamicObjectUtil.object2Map(bo));
		}
	}

	private static void objectsToListForDeleteAction(DynamicObject[] objects, Map<String, Object> requires,
			List<Map<String, Object>> batch) {
		for (DynamicObject bo : objects) {
			batch.add(DynamicObjectUtil.object2Map(bo, requires));
		}
	}

	/**
	 * One connection per trigger and group. A combined row is used only when there is more than
	 * one row and the trigger is not an API trigger. The pushData calls inside the save methods
	 * run before this single commit.
	 */
	private static void saveEventData(String entityKey, String operationKey, EventArgs args,
			List<Map<String, Object>> batch) throws SQLException {
		try (Connection cn = TX.getConnection("ISCB", false);) {
			if (batch.size() > 1 && !isApiTrigger(args)) {
				saveBatch(cn, entityKey, operationKey, args, batch);
			} else {
				saveRowByRow(cn, entityKey, operationKey, args, batch);
			}
			cn.commit();
		}
	}

	/**
	 * Each row becomes its own event row, keyed by its "id" value, with no error text.
	 */
	private static void saveRowByRow(Connection cn, String entityKey, String operationKey, EventArgs args,
			List<Map<String, Object>> batch) {
		for (Map<String, Object> row : batch) {
			String data = Json.toString(row);
			String boid = D.s(row.get("id"));
			String eventId = EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, boid, args.getIscHub(),
					args.getTriggerType(), args.getTriggerId(), data, null);
			RegisterOpActionQueue.pushData(args, data, eventId);
		}
	}

	/**
	 * Uses its own connection because the failed attempt's try-with-resources has already closed
	 * its connection. The caller passes an empty list, so the data is an empty JSON array.
	 */
	private static void saveBatchError(String entityKey, String operationKey, EventArgs args,
			List<Map<String, Object>> batch, int batchSize, String error) throws SQLException {
		try (Connection cn = TX.getConnection("ISCB", false);) {
			String data = Json.toString(batch);
			String fakeId = "BATCH_" + batchSize + "_" + Hash.mur24(UUID.randomUUID());
			EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, fakeId, args.getIscHub(), args.getTriggerType(),
					args.getTriggerId(), data, error);
			cn.commit();
		}
	}

	/**
	 * The whole list is serialized as one JSON array. The id has the form "BATCH_<rows>_<hash of a
	 * random UUID>", so two batches of the same size still get different ids, for example
	 * "BATCH_3_" plus the hash.
	 */
	private static void saveBatch(Connection cn, String entityKey, String operationKey, EventArgs args,
			List<Map<String, Object>> batch) {
		String data = Json.toString(batch);
		String fakeId = "BATCH_" + batch.size() + "_" + Hash.mur24(UUID.randomUUID());
		String eventId = EventBindingUtil.saveEventArgs(cn, entityKey, operationKey, fakeId, args.getIscHub(),
				args.getTriggerType(), args.getTriggerId(), data, null);
		RegisterOpActionQueue.pushData(args, data, eventId);
	}

	/**
	 * Compares the trigger type string with the string form of the APITrigger constant.
	 */
	private static boolean isApiTrigger(EventArgs args) {
		String apiTrigger = EventBindingUtil.TriggerType.APITrigger.toString();
		return apiTrigger.equals(args.getTriggerType());
	}

	/**
	 * Runs only when the required fields contain the "$supports_file_copy" marker. Each row's
	 * attachments are looked up by its "id" value.
	 */
	private static void appendAttachmentInfo(String entityKey,String operationKey, Map<String, Object> requires, List<Map<String, Object>> batch) {
		if (requires.containsKey("$supports_file_copy")) {
			for (Map<String,Object> src : batch) {
				Object pkValue = src.get("id");
				List<Map<String,Object>> attachmentList = AttachmentUtil.getAttachmentList(entityKey,pkValue);
				src.put("$file_list", attachmentList);
			}
		}
	}


}
