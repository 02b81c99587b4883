/*
 * Writes one or many source rows into a target business entity: each row's existing record is
 * found by primary key or by candidate-key fields, then the row is deleted, inserted or updated
 * through ExecutionData. The public entry points switch to the proxy user's request context,
 * normalize the action list, and pick the delete path or the business path from the first action;
 * the original context is restored in a finally block. In batches, rows are split into insert and
 * update lists, turned into DynamicObjects and executed together. Each row's outcome is parked on
 * its own map under "$response" and collected back in batch order. Field values are copied
 * recursively into objects; entry rows are matched by their own candidate keys, taken from
 * judgeFields under the entry's full name, while "$" holds the main entity's keys.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class DoBizAction {
	private static final String FIELD_NUMBER = "number";
	/**
	 * Map key under which each batch row temporarily holds its Response until buildResponse
	 * removes it, so responses come back in the original batch order.
	 */
	private static final String RESPONSE = "$response";
	private static Log logger = LogFactory.getLog(DoBizAction.class);


	/**
	 * 单条数据执行动作
	 * @param proxy_user 代理人
	 */
	public static Response execute(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		// adjustActions throws on an empty list, so index 0 exists below; the copy it returns
		// leaves the caller's list untouched.
		List<String> actionList = adjustActions(entity, actions);
		// 切换代理人
		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		try {
			// 切换代理人上下文
			new_rc = ContextUtil.restoreAndGetContext(current, proxy_user);
			String firstAction = actionList.get(0);
			// Either the enum name or plain "delete" selects deletion, and any further actions in
			// the list are then not run.
			if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equals("delete")) {
				return deleteAction(entity, data, judgeFields, targetActionParams);
			} else {
				return bizAction(entity, data, judgeFields, actionList, targetActionParams);
			}
		} finally {
			// 切换代理人上下文
			if (new_rc != null) {
				// The caller's context is put back only when a proxy context was actually
				// obtained.
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}

	/**
	 * pk names the key field inside each row map; the returned list has one Response per batch
	 * row, in batch order.
	 */
	public static List<Response> batchExecute(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields,
	                                          List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		List<String> actionList = adjustActions(entity, actions);
		// 切换代理人
		RequestContext current = RequestContext.get();
		RequestContext new_rc = null;
		try {
			// 切换代理人上下文
			new_rc = ContextUtil.restoreAndGetContext(current, proxy_user);
			String firstAction = actionList.get(0);
			if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equals("delete")) {
				return batchDeleteAction(entity, batch, pk, judgeFields, targetActionParams);
			} else {
				return batchBizAction(entity, batch, pk, judgeFields, actionList, targetActionParams);
			}
		} finally {
			// 切换代理人上下文
			if (new_rc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}

	/**
	 * 调整actions
	 */
	private static List<String> adjustActions(String entity, List<String> actions) {
		if (CollectionUtils.isEmpty(actions)) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("实体%s未指定操作!", "DoBizAction_44",
							"isc-iscb-platform-core"), entity));
		}
		List<String> actionList = new ArrayList<>(actions);
		String firstAction = actionList.get(0);
		// Only a first action equal to the _SAVE name is rewritten to "save"; later entries are
		// kept as given.
		if (firstAction.equals(TableAction._SAVE.name())) {
			actionList.set(0, "save");
		}
		return actionList;
	}

	/**
	 * 删除数据
	 */
	private static Response deleteAction(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
		Object id = queryPrimaryKey(entity, data, judgeFields);
		// A missing record is not an error: the row gets a "$reason" and a NOP response with no
		// id.
		if (id == null) {
			data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3CloudBizAction_52", "isc-iscb-platform-core"));
			return new Response(null, SaveDataType.NOP, null);
		} else {
			ExecutionData.delete(entity, id, targetActionParams);
			logger.info(String.format("成功删除实体%s的1条数据，ID=%s", entity, id));
			return new Response(D.s(id), SaveDataType.DELETE, null);
		}
	}

	private static List<Response> batchDeleteAction(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
		if (CollectionUtils.isEmpty(batch)) {
			return Collections.emptyList();
		}
		// ids and deleteList stay parallel, so the i-th response from batchDelete is bound to the
		// i-th row that had a record.
		List<Object> ids = new ArrayList<>(batch.size());
		List<Map<String, Object>> deleteList = new ArrayList<>(batch.size());
		for (Map<String, Object> data : batch) {
			Object id = queryPrimaryKey(entity, data, judgeFields);
			if (id == null) {
				data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3CloudBizAction_52", "isc-iscb-platform-core"));
				// Rows with no record get their NOP response right away; only found rows go to
				// batchDelete.
				Response res = new Response(null, SaveDataType.NOP, Collections.<String, String>emptyMap());
				data.put(RESPONSE, res);
			} else {
				ids.add(id);
				deleteList.add(data);
			}
		}
		// Runs even when ids is empty, for example when no row of the batch exists in the target.
		List<Response> result = ExecutionData.batchDelete(entity, ids, targetActionParams);
		for (int i = 0; i < deleteList.size(); i++) {
			Map<String, Object> map = deleteList.get(i);
			map.put(RESPONSE, result.get(i));
		}
		return buildResponse(batch);
	}

	private static Response bizAction(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		// Outcomes: no record and _UPDATE requested gives NOP; no record otherwise inserts; a
		// record with _INSERT requested gives NOP carrying the found id; a record otherwise
		// updates. For actions ["save"] and no match, the row is inserted.
		Object id = queryPrimaryKey(entity, data, judgeFields);
		if (id == null) {
			if (actions.contains(TableAction._UPDATE.name())) {
				data.put("$reason", ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "K3CloudBizAction_50", "isc-iscb-platform-core"));
				return new Response(null, SaveDataType.NOP, null);
			} else {
				return insert(entity, data, judgeFields, actions, targetActionParams);
			}
		} else {
			if (actions.contains(TableAction._INSERT.name())) {
				data.put("$reason", ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "K3CloudBizAction_51", "isc-iscb-platform-core"));
				return new Response(D.s(id), SaveDataType.NOP, null);
			} else {
				return update(entity, data, id, judgeFields, actions, targetActionParams);
			}
		}
	}

	private static List<Response> batchBizAction(String entity, List<Map<String, Object>> batch, String pk
			, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		if (CollectionUtils.isEmpty(batch)) {
			return Collections.emptyList();
		}
		// A batch runs exactly one action, which also selects the parameter entry read by
		// isMergeExceptionToData.
		if (actions.size() != 1) {
			throw new IscBizException(ResManager.loadKDString("批量执行不支持多个操作!", "DoBizAction_2", "isc-iscb-platform-core"));
		}
		List<Map<String, Object>> insertList = new ArrayList<>();
		List<Map<String, Object>> updateList = new ArrayList<>();
		// Rows with a record go to updateList, the others to insertList.
		classify(entity, batch, pk, judgeFields, insertList, updateList);

		String action = actions.get(0);
		// Read once here because the flag is removed from the action's parameters and so is not
		// passed on to execution.
		boolean mergeExceptionToData = isMergeExceptionToData(targetActionParams, action);
		// Inserts run before updates; each call parks its responses on the rows, so the order of
		// the two lists does not affect the result order.
		batchInsert(entity, insertList, pk, judgeFields, action, targetActionParams, mergeExceptionToData);
		batchUpdate(entity, updateList, pk, judgeFields, action, targetActionParams, mergeExceptionToData);

		return buildResponse(batch);
	}


	private static List<Response> buildResponse(List<Map<String, Object>> batch) {
		List<Response> responses = new ArrayList<>(batch.size());
		for (Map<String, Object> map : batch) {
			// Removing the key strips the temporary Response from the row map; a row that never
			// received one yields null.
			responses.add((Response) map.remove(RESPONSE));
		}
		return responses;
	}

	private static boolean isMergeExceptionToData(Map<String, Object> targetActionParams, String action) {
		boolean mergeExceptionToData = false;
		if (targetActionParams == null) {
			return mergeExceptionToData;
		}
		// The action's entry must be a Map when present; the flag is removed so later calls on the
		// same parameters read false.
		Map<String, Object> param = (Map<String, Object>) targetActionParams.get(action);
		if (param != null) {
			mergeExceptionToData = D.x(param.remove("$mergeExceptionToData"));
		}
		return mergeExceptionToData;
	}

	private static void classify(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields
			, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
		// BatchExecutor decides whether the whole batch can be classified together; otherwise
		// every row costs its own lookup query.
		if (BatchExecutor.matchesBatchMode(entity, batch, judgeFields, pk)) {
			BatchExecutor.classifyBatchData(entity, batch, judgeFields, insertList, updateList);
		} else {
			classifyRowByRow(entity, batch, pk, judgeFields, insertList, updateList);
		}
	}


	private static void classifyRowByRow(String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields
			, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
		for (Map<String, Object> data : batch) {
			Object id = queryPrimaryKey(entity, data, judgeFields);
			if (id == null) {
				insertList.add(data);
			} else {
				// The found id is written into the pk field so batchUpdate can load and match the
				// stored record.
				data.put(pk, id);
				updateList.add(data);
			}
		}
	}


	/**
	 * Sets defaults, copies the row into a new object, runs every action, then binds attachments
	 * to the id returned by the last action.
	 */
	private static Response insert(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		Map<String, DynamicObject> entries = new HashMap<>();
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
		setDefaultCreatorAndCreatedTime(data, obj);
		setDynamicObjectValues(obj, data, judgeFields, entries);
		// Entry objects collected in entries have their keys filled by the save, so toEntryMapping
		// reads them afterwards.
		Object id = doActions(entity, obj, actions, targetActionParams);
		// 绑定附件
		AttachmentUtil.bindingAttachment(entity, data, id);
		return new Response(D.s(id), SaveDataType.INSERT, toEntryMapping(entries));
	}


	private static void setDefaultCreatorAndCreatedTime(Map<String, Object> data, DynamicObject obj) {
		DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
		// The creator is filled only when neither "creator" nor "creator_id" is supplied and the
		// entity's creator property is a CreaterProp; the time rule is the same for createtime.
		// Both are written into data so the normal setters apply them.
		if (!data.containsKey("creator") && !data.containsKey("creator_id") && properties.get("creator") instanceof CreaterProp) {
			data.put("creator", RequestContext.get().getCurrUserId());
		}
		if (!data.containsKey("createtime") && properties.get("createtime") instanceof CreateDateProp) {
			data.put("createtime", new Timestamp(System.currentTimeMillis()));
		}
	}


	private static void batchInsert(String entity, List<Map<String, Object>> insertList, String pk, Map<String, List<String>> judgeFields
			, String action, Map<String, Object> targetActionParams, boolean mergeExceptionToData) {
		if (CollectionUtils.isEmpty(insertList)) {
			return;
		}
		// Giving insert rows their key up front means an error response at the catch below can
		// still report the row's id.
		assignPKValues(entity, pk, insertList);
		List<Map<String, Object>> batchInsertList = new ArrayList<>();
		// An update-only batch never creates records: every unmatched row gets a NOP response with
		// a reason.
		if (action.equals(TableAction._UPDATE.name())) {
			List<Response> responses = ignoreResponses(insertList, action);
			bindResponse(insertList, responses);
		} else {
			List<DynamicObject> objects = new LinkedList<>();
			for (Map<String, Object> data : insertList) {
				Map<String, DynamicObject> entries = new HashMap<>();
				DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
				try {
					setDefaultCreatorAndCreatedTime(data, obj);
					setDynamicObjectValues(obj, data, judgeFields, entries);
					batchInsertList.add(data);
					objects.add(obj);
				} catch (Throwable e) {
					if (mergeExceptionToData) {
						data.put(RESPONSE, new Response(D.s(data.get(pk)), StringUtil.getCascadeMessage(e)));
					} else {
						throw e;
					}
				}
			}
			// Responses are bound by index to the rows whose objects were built, so one response
			// per object in order is needed.
			List<Response> responses = ExecutionData.batchExecute(entity, objects, SaveDataType.INSERT, action, targetActionParams);
			bindResponse(batchInsertList, responses);
		}
	}


	private static void assignPKValues(String entity, String pk, List<Map<String, Object>> list) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DynamicProperty property = entityType.getProperty(pk);
		// Any key property that is not a VarcharProp is treated as a long key.
		boolean isLong = !(property instanceof VarcharProp);
		for (Map<String, Object> data : list) {
			if (isPrimaryKeyEmpty(data, pk, isLong)) {
				data.put(pk, getNewId(isLong));
			}
		}
	}


	private static boolean isPrimaryKeyEmpty(Map<String, Object> data, String pk, boolean isLong) {
		Object value = data.get(pk);
		if (isLong) {
			// A long key counts as empty when D.l yields 0; a string key when D.s yields null.
			return D.l(value) == 0;
		} else {
			return D.s(value) == null;
		}
	}


	private static Object getNewId(boolean isLong) {
		return isLong ? DB.genGlobalLongId() : DB.genStringId("");
	}

	private static List<Response> ignoreResponses(List<Map<String, Object>> batch, String action) {
		String mes;
		if (action.equals(TableAction._UPDATE.name())) {
			mes = ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "K3CloudBizAction_50", "isc-iscb-platform-core");
		} else {
			mes = ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "K3CloudBizAction_51", "isc-iscb-platform-core");
		}
		List<Response> responses = new ArrayList<>(batch.size());
		for (Map<String, Object> data : batch) {
			data.put("$reason", mes);
			// The NOP response takes the row's "id" entry as its id.
			responses.add(new Response(D.s(data.get("id")), SaveDataType.NOP, Collections.<String, String>emptyMap()));
		}
		return responses;
	}


	private static Map<String, String> toEntryMapping(Map<String, DynamicObject> entries) {
		// Returns null rather than an empty map when no entry row carried a source "$id".
		if (entries.size() == 0)
			return null;
		Map<String, String> mapping = new HashMap<>(entries.size());
		for (Map.Entry<String, DynamicObject> e : entries.entrySet()) {
			mapping.put(e.getKey(), D.s(e.getValue().getPkValue()));
		}
		return mapping;
	}


	private static Response update(String entity, Map<String, Object> data, Object id, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		Map<String, DynamicObject> entries = new HashMap<>();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entityType);
		// The id is taken out while values are copied so the loaded record keeps its own key, and
		// put back in finally so the row still has it even if copying fails.
		Object ID = data.remove("id");
		try {
			setDynamicObjectValues(obj, data, judgeFields, entries);
		} finally {
			data.put("id", ID);
		}
		// Unlike insert, the id from doActions is ignored; the response reports the id found by
		// the lookup.
		doActions(entity, obj, actions, targetActionParams);
		// 绑定附件
		AttachmentUtil.bindingAttachment(entity, data, id);
		return new Response(D.s(id), SaveDataType.UPDATE, toEntryMapping(entries));
	}


	private static void batchUpdate(String entity, List<Map<String, Object>> updateList, String pk
			, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, boolean mergeExceptionToData) {
		if (CollectionUtils.isEmpty(updateList)) {
			return;
		}
		List<Map<String, Object>> batchUpdateList = new ArrayList<>();
		// An insert-only batch never changes records: every matched row gets a NOP response with a
		// reason.
		if (action.equals(TableAction._INSERT.name())) {
			List<Response> responses = ignoreResponses(updateList, action);
			bindResponse(updateList, responses);
		} else {
			List<DynamicObject> objects = new LinkedList<>();
			// All records to update are loaded in one call and looked up by the string form of
			// their key.
			Map<String, DynamicObject> originObjectMap = getOriginObjectMap(updateList, pk, entity);
			for (Map<String, Object> data : updateList) {
				Map<String, DynamicObject> entries = new HashMap<>();
				// The key is removed so it is not copied onto the object, and restored in finally
				// whether or not copying succeeds.
				Object ID = data.remove(pk);
				DynamicObject obj = originObjectMap.get(D.s(ID));
				try {
					setDynamicObjectValues(obj, data, judgeFields, entries);
					batchUpdateList.add(data);
					objects.add(obj);
				} catch (Throwable e) {
					// Same error handling as in batchInsert: the failing row keeps its own
					// response and is left out of the execution.
					if (mergeExceptionToData) {
						data.put(RESPONSE, new Response(D.s(ID), StringUtil.getCascadeMessage(e)));
					} else {
						throw e;
					}
				} finally {
					data.put(pk, ID);
				}
			}
			// Responses are bound by index to batchUpdateList, which holds only rows whose values
			// were copied.
			List<Response> responses = ExecutionData.batchExecute(entity, objects, SaveDataType.UPDATE, action, targetActionParams);
			bindResponse(batchUpdateList, responses);
		}
	}


	private static Map<String, DynamicObject> getOriginObjectMap(List<Map<String, Object>> updateList, String pk, String entity) {
		List<Object> pkList = new ArrayList<>(updateList.size());
		for (Map<String, Object> map : updateList) {
			pkList.add(map.get(pk));
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		DynamicObject[] originObjects = BusinessDataServiceHelper.load(pkList.toArray(), entityType);
		Map<String, DynamicObject> originObjectMap = new HashMap<>(originObjects.length);
		for (DynamicObject originObject : originObjects) {
			originObjectMap.put(D.s(originObject.getPkValue()), originObject);
		}
		return originObjectMap;
	}


	/**
	 * responses must have at least as many entries as batch; entry i goes to row i.
	 */
	private static void bindResponse(List<Map<String, Object>> batch, List<Response> responses) {
		for (int i = 0; i < batch.size(); i++) {
			Map<String, Object> map = batch.get(i);
			map.put(RESPONSE, responses.get(i));
		}
	}


	/**
	 * Runs the actions in order on the object; after every action except the last, the record is
	 * reloaded by the returned id so the next action sees the saved state. For
	 * ["save","submit","audit"] the record is reloaded twice, and the id from "audit" is returned.
	 * If an action returns null, the next one runs on the same object.
	 */
	private static Object doActions(String entity, DynamicObject object, List<String> actions, Map<String, Object> targetActionParams) {
		Object id = null;
		for (int i = 0; i < actions.size(); i++) {
			String action = actions.get(i);
			id = ExecutionData.execute(entity, object, action, targetActionParams);
			if (id != null && i < actions.size() - 1) {//需要后续操作
				object = BusinessDataServiceHelper.loadSingle(id, entity);
			}
		}
		return id;
	}


	/**
	 * 根据主键或候选键查询目标单据的ID
	 */
	public static Object queryPrimaryKey(String entity, Map<String, Object> data, Map<String, List<String>> judgeFields) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		String pk = entityType.getPrimaryKey().getName();

		Object pkValue;
		try {
			// A key value that cannot be cast to the key's type is moved out of the row into a
			// "#warn" message, and the lookup falls back to candidate keys.
			pkValue = RetrieveData.cast(entityType, pk, data.get(pk));
		} catch (Exception e) {
			data.put("#warn", String.format(ResManager.loadKDString("id:%s，类型非法，将通过候选键找目标单ID。", "DoBizAction_30", "isc-iscb-platform-core"), data.remove(pk)));
			pkValue = null;
		}
		// A valid key that matches no record also falls through to the candidate-key lookup.
		if (pkValue != null) {
			QFilter filter = new QFilter(pk, "=", pkValue);
			Object id = innerGetPk(entity, new QFilter[]{filter}, Collections.singletonList(pk), data);
			if (id != null) {
				return id;
			}
		}

		// Candidate keys are required whenever the key lookup finds nothing, even for rows that
		// will simply be inserted.
		if (!judgeFields.containsKey("$")) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键key不存在!", "DoBizAction_31", "isc-iscb-platform-core"), entity));
		}

		List<String> fields = judgeFields.get("$");
		if (fields == null || fields.isEmpty()) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "DoBizAction_32", "isc-iscb-platform-core"), entity));
		}

		// Builds one equality filter per candidate field; getJudgeQFilter throws when the row
		// lacks a value for one.
		QFilter[] filters = new QFilter[fields.size()];
		int i = 0;
		for (String field : fields) {
			QFilter filter = getJudgeQFilter(entityType, field, data);
			filters[i++] = filter;
		}
		return innerGetPk(entity, filters, fields, data);
	}


	private static Object innerGetPk(String entity, QFilter[] filters, List<String> fields, Map<String, Object> data) {
		// Selects the id plus the filter fields, so the number check below can read the number of
		// each returned row.
		Set<String> requires = new HashSet<String>();
		requires.add("id");
		requires.addAll(fields);
		List<DynamicObject> ids = QueryServiceHelper.query(entity, StringUtil.join(requires), filters);
		// With "number" as the only key field, returned rows are checked again by exact string
		// equality; a number that converts to null skips this check.
		if (fields.size() == 1 && fields.contains(FIELD_NUMBER)) {
			String number = D.s(data.get(FIELD_NUMBER));
			if (number != null) {
				return findIdByNumber(entity, ids, number);
			}
		}
		if (ids.isEmpty()) {
			return null;
		}
		// Several rows are accepted only if they all carry the same id, which handleMultiIds
		// checks.
		if (ids.size() == 1) {
			return ids.get(0).get("id");
		}
		return handleMultiIds(entity, fields, ids);
	}


	/**
	 * Collects the distinct ids: rows with ids 100 and 100 give 100, while rows with 100 and 101
	 * throw because the candidate key is not unique.
	 */
	private static Object handleMultiIds(String entity, List<String> fields, List<DynamicObject> ids) {
		Set<Object> set = new HashSet<Object>();
		for (DynamicObject o : ids) {
			set.add(o.get("id"));
		}
		if (set.size() > 1) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体%1$s根据候选键%2$s查询到多条记录!", "DoBizAction_33", "isc-iscb-platform-core"), entity, String.join(",", fields)));
		} else {
			return ids.get(0).get("id");
		}
	}


	/**
	 * Returns null when no row's number equals the given one exactly; two rows with the same
	 * number but different ids throw.
	 */
	private static Object findIdByNumber(String entity, List<DynamicObject> ids, String number) {
		Object id = null;
		for (DynamicObject obj : ids) {
			if (number.equals(D.s(obj.get(FIELD_NUMBER)))) {
				if (id == null) {
					id = obj.get("id");
				} else if (!id.equals(obj.get("id"))) {
					throw new IscBizException(String.format(ResManager.loadKDString("目标系统实体%1$s存在多条编码为（%2$s）的数据，请调整候选键或对重复数据进行修复，以确保源和目标能唯一匹配。", "DoBizAction_34", "isc-iscb-platform-core"), entity, number));
				}
			}
		}
		return id;
	}


	/**
	 * 把其中一个候选键字段和数据中的值拼成过滤条件
	 */
	private static QFilter getJudgeQFilter(EntityType entityType, String field, Map<String, Object> data) {
		Object o = data.get(field);
		if (o == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("候选键字段未赋值：[%s]", "DoBizAction_35", "isc-iscb-platform-core"), field));
		}
		// The value is cast to the field's declared type so the filter compares like with like.
		Object value = RetrieveData.cast(entityType, field, o);
		return new QFilter(field, "=", value);
	}


	/**
	 * 给单据或分录对象赋值
	 */
	private static void setDynamicObjectValues(DynamicObject obj, Map<String, Object> data, Map<String, List<String>> judgeFields, Map<String, DynamicObject> entries) {
		DynamicObjectType entity = obj.getDynamicObjectType();
		// For entry rows, a source "$id" is removed from the data and mapped to the entry object,
		// whose key is later reported through toEntryMapping.
		if (!(entity instanceof MainEntityType)) {
			String source_oid = D.s(data.remove("$id"));
			if (source_oid != null) {
				entries.put(source_oid, obj);
			}
		}
		DataEntityPropertyCollection properties = entity.getProperties();
		// 处理辅助属性
		List<IDataEntityProperty> afterHandleSetter = new ArrayList<>();
		for (IDataEntityProperty property : properties) {
			String propName = property.getName();
			// Properties absent from the row are left untouched, so an update changes only the
			// supplied fields; locale properties are skipped here.
			if (!data.containsKey(propName) || property instanceof DynamicLocaleProperty) {
				continue;
			}
			// Flex properties are held back and applied only after every other property of this
			// object has been set.
			if (property instanceof FlexProp) {
				afterHandleSetter.add(property);
			} else if (property instanceof EntryProp) {
				updateEntry(obj, (EntryProp) property, data.get(propName), judgeFields, entries);
			} else {
				setterSetValue(obj, data, property, propName);
			}
		}
		// 处理辅助属性
		for(IDataEntityProperty property : afterHandleSetter) {
			String propName = property.getName();
			if (data.containsKey(propName)) {
				setterSetValue(obj, data, property, propName);
			}
		}
	}

	/**
	 * Any setter failure is rethrown with the field name, the value and the cause's message.
	 */
	private static void setterSetValue(DynamicObject obj, Map<String, Object> data, IDataEntityProperty property, String propName) {
		Object val = data.get(propName);
		Setter setter = PropSetterFactory.createSetter(property);
		try {
			setter.setObjValue(obj, propName, val, data);
		} catch (Exception e) {
			throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）赋值（%2$s）出错，原因：%3$s", "DoBizAction_36", "isc-iscb-platform-core"), propName, val, e.getMessage()), e);
		}
	}


	private static void updateEntry(DynamicObject obj, EntryProp property, Object data, Map<String, List<String>> judgeFields, Map<String, DynamicObject> entries) {
		String entryFullName = getEntryFullName(property);
		// Every entry present in the data needs candidate keys registered under its full name,
		// otherwise the whole row fails.
		if (judgeFields == null || !judgeFields.containsKey(entryFullName)) {
			throw new IllegalArgumentException(String.format(ResManager.loadKDString("分录（%s）未设置候选键!", "DoBizAction_37", "isc-iscb-platform-core"), entryFullName));
		}
		DynamicObjectCollection collection = obj.getDynamicObjectCollection(property);
		EntityType type = (EntityType) property.getItemType();
		// The entry type takes the parent object's database route key.
		type.setDBRouteKey(obj.getDataEntityType().getDBRouteKey());
		// A single map is treated as a one-row list; anything else that is not a List is rejected.
		if (data instanceof Map) {
			filterEntry(type, property, collection, Collections.singletonList((Map<String, Object>) data), judgeFields, entries);
		} else if (data instanceof List) {
			filterEntry(type, property, collection, (List<Map<String, Object>>) data, judgeFields, entries);
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("分录（%1$s）的赋值不是列表（List） : %2$s", "DoBizAction_38", "isc-iscb-platform-core"), property, data));
		}
		obj.set(property, collection);
	}


	/**
	 * A top-level entry yields just its own name; an entry whose item type sits inside another
	 * entry gets the parent's name and a dot in front, for example "entryentity.subentryentity".
	 */
	private static String getEntryFullName(EntryProp prop) {
		StringBuilder sb = new StringBuilder();
		sb.append(prop.getName());
		for (IDataEntityType type = prop.getItemType(); (type.getParent() instanceof EntryType); type = type.getParent()) {
			sb.insert(0, '.').insert(0, prop.getParent().getName());
		}
		return sb.toString();
	}


	/**
	 * Joins the key values of an existing entry row, each followed by a newline: referenced
	 * objects give their key, locale text gives the current-language value. For fields [material,
	 * unit] with material key 10 and unit "pcs" the result is "10\npcs\n". Multi-select values and
	 * nulls throw.
	 */
	private static String calcKeys(DynamicObject o, List<String> judgeFields) {
		StringBuilder sb = new StringBuilder();
		for (String key : judgeFields) {
			Object value = o.get(key);
			if (value instanceof DynamicObject) {
				value = ((DynamicObject) value).getPkValue();
			} else if (value instanceof DynamicObjectCollection) {
				// 多选基础资料不能作为候选键
				throw new IscBizException(String.format(ResManager.loadKDString("目标单分录字段(%s)是多选基础资料，不能作为候选键。", "DoBizAction_39", "isc-iscb-platform-core"), key));
			} else if (value instanceof OrmLocaleValue) {
				value = ((OrmLocaleValue) value).getLocaleValue();
			}
			if (value == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("目标单分录候选键字段(%s)未赋值或值为null，请检查苍穹系统中该单据的候选键字段内容是否为空。", "DoBizAction_40", "isc-iscb-platform-core"), key));
			}
			sb.append(value).append('\n');
		}
		return sb.toString();
	}


	/**
	 * Builds the same newline-joined string from an incoming row, so that it can equal calcKeys
	 * for the matching stored entry; map values go through getMapValue, and a missing value
	 * throws.
	 */
	public static String calcMapKeys(Map<String, Object> tar, List<String> judgeFields, DynamicObjectType type) {
		StringBuilder sb = new StringBuilder();
		for (String key : judgeFields) {
			Object value = tar.get(key);
			if (value == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("候选键字段(%s)未赋值，请检查方案配置和源表数据。", "DoBizAction_41", "isc-iscb-platform-core"), key));
			} else if (value instanceof Map) {
				value = getMapValue(type, key, value);
			}
			sb.append(value).append('\n');
		}
		return sb.toString();
	}

	/**
	 * 多语言字段取值
	 */
	private static Object getMapValue(DynamicObjectType type, String key, Object value) {
		// Only multi-language text values are reduced to their current-language entry; other map
		// values are appended unchanged.
		DynamicProperty property = (DynamicProperty)type.getProperty(key);
		if (property instanceof MuliLangTextProp) {
			String localeKey = getLocaleKey();
			value = ((Map)value).get(localeKey);
			if (value == null) {
				throw new IscBizException(String.format(ResManager.loadKDString("候选键字段(%1$s)为多语言，对应的%2$s为空，请检查数据。", "DoBizAction_42", "isc-iscb-platform-core"), key, localeKey));
			}
		}
		return value;
	}

	private static String getLocaleKey() {
		// Languages other than the three listed fall back to "zh_CN".
		if (Lang.get() == Lang.zh_CN)
			return "zh_CN";
		if (Lang.get() == Lang.zh_TW)
			return "zh_TW";
		if (Lang.get() == Lang.en_US)
			return "en_US";
		return "zh_CN";
	}

	/**
	 * 按候选键匹配分录：匹配到的更新，未匹配的新增，多余的删除
	 *
	 * @param type        entry对应的Type
	 * @param property    entry属性
	 */
	private static void filterEntry(DynamicObjectType type, EntryProp property, DynamicObjectCollection collection, List<Map<String, Object>> dataList, Map<String, List<String>> judgeFields, Map<String, DynamicObject> entries) {
		// Indexes the existing entry rows by key string; two existing rows with the same key throw
		// because matching would be ambiguous.
		Map<String, DynamicObject> mapping = new HashMap<>();
		List<String> fields = judgeFields.get(getEntryFullName(property));
		for (DynamicObject o : collection) {
			String keys = calcKeys(o, fields);
			DynamicObject object = mapping.put(keys, o);
			if (object != null) {
				throw new IscBizException(String.format(ResManager.loadKDString("根据分录候选键%1$s找到重复值%2$s，请修改候选键!", "DoBizAction_43", "isc-iscb-platform-core"), StringUtil.join(fields), StringUtil.join(keys.split("\n"))));
			}
		}
		for (Map<String, Object> data : dataList) {
			String keys = calcMapKeys(data, fields, type);
			// Removing the match means each stored row is used at most once; a second incoming row
			// with the same key becomes a new entry.
			DynamicObject original = mapping.remove(keys);
			if (original == null) {
				DynamicObject newObject = new DynamicObject(type);
				// A new entry takes the incoming row's id as its own.
				newObject.set("id", data.get("id"));
				setDynamicObjectValues(newObject, data, judgeFields, entries);
				collection.add(newObject);
			} else {
				// A matched entry keeps its stored id; the incoming id is restored in finally.
				Object id = data.remove("id");
				try {
					setDynamicObjectValues(original, data, judgeFields, entries);
				} finally {
					data.put("id", id);
				}
			}
		}
		// Stored rows left unmatched are deleted: with stored A, B and C and incoming A and D, A
		// is updated, D is added, and B and C are removed.
		for (DynamicObject r : mapping.values()) {
			collection.remove(r);
		}
	}

}
