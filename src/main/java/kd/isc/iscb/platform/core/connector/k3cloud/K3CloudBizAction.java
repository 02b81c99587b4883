/*
 * Pushes one source record into a remote bill system through its WebApi endpoints over HTTP.
 * doBizAction first finds the target bill's id by its candidate key fields, then either deletes
 * it, skips it with a reason, or builds a save payload and runs the configured actions (save,
 * submit, audit, unaudit) in list order, passing the bill id from one action to the next. Field
 * metadata from QueryCloudData drives both payload building and primary-key lookup, and
 * primary-key field names are cached in one static map shared by all callers. Every remote call
 * sends the cookies held by CookieCache for the connection, and most responses go through
 * CheckResult before use.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDataTypeParser;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 带有业务功能的星空操作
 *
 */
public class K3CloudBizAction {

	/**
	 * Keys of the single-map request body that the bill-query calls below build; the body is
	 * always wrapped in a one-element list.
	 */
	private static final String PARAM_FILTER_STRING = "FilterString";
	private static final String PARAM_FIELD_KEYS = "FieldKeys";
	private static final String PARAM_FORM_ID = "FormId";
	private static final Log log = LogFactory.getLog(K3CloudBizAction.class);

	/**
	 * Routes by the first action only: a first action of _DELETE or "Delete" (any case) deletes
	 * the matched bill and ignores the rest of the list, anything else goes through
	 * lookup-and-save.
	 */
	public static Response doBizAction(K3CloudProxyContext ctx, String entity, Map<String, Object> data,
	                                   Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		// adjustActions throws on an empty or missing list, so a first element exists here.
		List<String> actionList = adjustActions(entity, actions);
		String firstAction = actionList.get(0);
		// 删除操作：通过结果数据中的id，执行删除操作
		if (firstAction.equals(TableAction._DELETE.name()) || firstAction.equalsIgnoreCase("Delete")) {
			return deleteCloudAction(ctx, entity, data, judgeFields);
		} else {// 非删除操作直接构建数据结果
			return bizCloudAction(ctx, entity, data, judgeFields, actionList, targetActionParams);
		}
	}

	/**
	 * Copies the list so the rename below never changes the caller's list, and maps a leading
	 * _SAVE to "save", which doActions matches case-insensitively; only the first element is
	 * renamed.
	 */
	private static List<String> adjustActions(String entity, List<String> actions) {
		if (CollectionUtils.isEmpty(actions)) {
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s未指定操作!", "K3CloudBizAction_27", "isc-iscb-platform-core", new Object[0]), entity));
		}
		List<String> actionList = new ArrayList<>(actions);
		String firstAction = actionList.get(0);
		if (firstAction.equals(TableAction._SAVE.name())) {
			actionList.set(0, "save");
		}
		return actionList;
	}

	/**
	 * 执行新增、修改、保存等操作。
	 */
	private static Response bizCloudAction(K3CloudProxyContext ctx, String entity, Map<String, Object> data,
	                                        Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		// Decision table: no bill found and _UPDATE anywhere in the list gives NOP; no bill found
		// otherwise gives an insert; a bill found and _INSERT anywhere in the list gives NOP;
		// otherwise an update with the found id.
		String id = queryPrimaryKey(ctx, entity, judgeFields, data);
		// id为空，目标中无该数据，当前表不存在数据
		if (null == id) {
			if (actions.contains(TableAction._UPDATE.name())) {
				// The reason is written into the caller's data map under $reason, and nothing is
				// sent to the remote system.
				data.put("$reason", ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "K3CloudBizAction_50", "isc-iscb-platform-core", new Object[0]));
				return new Response(null, SaveDataType.NOP, null);
			}
			return insertCloudData(ctx, entity, data, judgeFields, actions, targetActionParams);
		}

		// 数据存在，insert不进行操作
		if (actions.contains(TableAction._INSERT.name())) {
			data.put("$reason", ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "K3CloudBizAction_51", "isc-iscb-platform-core", new Object[0]));
			return new Response(null, SaveDataType.NOP, null);
		}

		// The found id is passed on so the save model carries the existing primary key and the
		// remote save modifies rather than creates.
		return updateCloudData(ctx, entity, data, id, judgeFields, actions, targetActionParams);
	}

	// ---------------星空业务交互------------------

	public static Object doActions(K3CloudProxyContext ctx, List<String> actions, String entity, List<Object> paras, Object id) {
		// Each step receives the id returned by the previous one. Save expects paras as [entity,
		// payload map] and replaces id with the saved id. Submit, Audit and UnAudit need a
		// non-null id, so an insert whose list lacks a preceding save fails in
		// checkRepeatOperation.
		for (String action : actions) {
			if (action.equalsIgnoreCase("save")) {// 保存
				id = doSaveData(ctx, paras);
				// Attachments are bound after the save, using the new id and the payload map at
				// index 1 of paras.
				K3CloudAttachmentUtil.bindAttachment(ctx, entity, id, (Map) paras.get(1));
			} else if (action.equalsIgnoreCase("Submit")) {// 提交
				id = doSubmit(ctx, entity, id);
			} else if (action.equalsIgnoreCase("Audit")) {// 审核
				id = doAudit(ctx, entity, id);
			} else if (action.equalsIgnoreCase("UnAudit")) {// 反审核
				id = doUnaudit(ctx, entity, id);
			} else {
				// The example script is appended to the error so the user can see how to call an
				// unsupported operation from a script instead.
				String mes = getPushScriptExample();
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持调用星空单据的操作：【%s】,可通过服务流程使用脚本的方式调用该操作。\n", "K3CloudBizAction_28", "isc-iscb-platform-core", new Object[0]), action) + mes);
			}
		}
		return id;
	}

	/**
	 * Builds help text only: localized notes around a sample script that calls Push on
	 * ER_ExpenseRequest through $service, with the request serialized by String.FormatJson and
	 * passed under the #data key as [formId, json].
	 */
	public static String getPushScriptExample() {
		String mes1 = ResManager.loadKDString("如调用费用申请单ER_ExpenseRequest下推操作的示例\n", "K3CloudBizAction_43", "isc-iscb-platform-core", new Object[0]);
		String mes2 = ResManager.loadKDString("#data标识是固定的,列表中的可变参数需要参考星空WebApi的代码调用示例", "K3CloudBizAction_44", "isc-iscb-platform-core", new Object[0]);
		String mes3 = ResManager.loadKDString("cn是服务流程的流程属性引入的星空企业版数据源别名", "K3CloudBizAction_45", "isc-iscb-platform-core", new Object[0]);
		return mes1 + "var action=\"Push\";\n" +
				"var data={\n" +
				"\t\t\"Ids\":\"\",\n" +
				"\t\t\"Numbers\":[\n\n" +
				"\t\t],\n" +
				"\t\t\"EntryIds\":\"\",\n" +
				"\t\t\"RuleId\":\"\",\n" +
				"\t\t\"TargetBillTypeId\":\"\",\n" +
				"\t\t\"TargetOrgId\":0 ,\n" +
				"\t\t\"TargetFormId\":\"\",\n" +
				"\t\t\"IsEnableDefaultRule\":\"false\",\n" +
				"\t\t\"IsDraftWhenSaveFail\":\"false\",\n" +
				"\t\t\"CustomParams\":\n" +
				"\t\t\t{\n\n" +
				"\t\t\t}\n" +
				"\t};\n" +
				"var params={\"#data\"://" + mes2 + "\n" +
				"[\n" +
				"  \"ER_ExpenseRequest\",\n" +
				"   String.FormatJson(data)\n" +
				"]};\n" +
				"var res= $service(cn,action, params).result;//" + mes3;
	}

	/**
	 * Reads the bill's current FDocumentStatus and calls UnAudit unless the status already equals
	 * "D"; when skipped, the incoming id is returned unchanged.
	 */
	private static Object doUnaudit(K3CloudProxyContext ctx, String entity, Object id) {
		String state = checkRepeatOperation(ctx, entity, id);
		if (null == state || !state.equalsIgnoreCase("D"))
			id = doAction(ctx, entity, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UnAudit.common.kdsvc");
		return id;
	}

	/**
	 * Calls Audit unless the status already equals "C", so an action list run twice does not fail
	 * on an already processed bill.
	 */
	private static Object doAudit(K3CloudProxyContext ctx, String entity, Object id) {
		String state = checkRepeatOperation(ctx, entity, id);
		if (null == state || !state.equalsIgnoreCase("C"))
			id = doAction(ctx, entity, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Audit.common.kdsvc");
		return id;
	}

	/**
	 * Calls Submit unless the status is "B" or "C", so a bill already past submission is not
	 * resubmitted.
	 */
	private static Object doSubmit(K3CloudProxyContext ctx, String entity, Object id) {
		String state = checkRepeatOperation(ctx, entity, id);
		if (null == state || (!state.equalsIgnoreCase("B") && !state.equalsIgnoreCase("C")))
			id = doAction(ctx, entity, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Submit.common.kdsvc");
		return id;
	}

	/**
	 * 保存数据
	 */
	private static Object doSaveData(K3CloudProxyContext ctx, List<Object> paras) {
		// The new id is read from Result.Id of the checked response, unlike doAction, which reads
		// it from Result.ResponseStatus.SuccessEntitys.
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Save.common.kdsvc";
		// 保存
		Map<String, Object> updateResponse = (Map<String, Object>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(paras), CookieCache.get(ctx.getConfig()));
		CheckResult checkResult = new CheckResult(ctx, paras, url);
		updateResponse = (Map<String, Object>) checkResult.check(updateResponse);
		return ((Map) updateResponse.get("Result")).get("Id");
	}

	/**
	 * Generic single-bill operation with body [entity, {Ids: id}]. It is used by delete and by the
	 * status-checked actions. A null id throws, and the message asks the user to confirm via the
	 * candidate keys that the bill was synchronized.
	 */
	public static Object doAction(K3CloudProxyContext ctx, String entity, Object id, String api) {
		if (null == id) {
			throw new IscBizException(String.format(ResManager.loadKDString("单据：%1$sid = %2$s,请根据候选键确认该单据是否已同步到星空系统", "K3CloudBizAction_29", "isc-iscb-platform-core", new Object[0]), entity, id));
		}
		String url = ctx.getRemoteURL() + api;
		List<Object> params = new ArrayList<>(2);
		Map<String, Object> param = new HashMap<>(1);
		param.put("Ids", id);
		params.add(entity);
		params.add(param);
		Map<String, Object> result = null;
		// Failures from the call or from CheckResult are logged with entity and API name, then
		// rethrown unchanged so callers still see the original exception.
		try {
			result = (Map<String, Object>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
			CheckResult checkResult = new CheckResult(ctx, params, url);
			result = (Map<String, Object>) checkResult.check(result);
		} catch (Exception e) {
			log.warn("调用实体" + entity + "操作" + api + "出错", e);
			throw e;
		}

		return getResultId(result);
	}

	/**
	 * 检查重复操作
	 *
	 * @return 待同步主单状态
	 */
	private static String checkRepeatOperation(K3CloudProxyContext ctx, String entity, Object id) {
		// Reads FDocumentStatus for the bill whose primary key equals id and returns the first
		// column of the first row as a string. A null id throws with hints to configure save first
		// and to check that save returns an id. An empty result throws and shows the request and
		// the raw response.
		if (id == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("检查单据：【%s】的单据状态时，单据id为空。问题排查：", "K3CloudBizAction_38", "isc-iscb-platform-core", new Object[0]), entity) + "\n"
					+ ResManager.loadKDString("1、请确认集成方案->目标数据处理->操作列表中是否按照先后顺序先配置了【保存】操作。", "K3CloudBizAction_39", "isc-iscb-platform-core", new Object[0]) + "\n"
					+ String.format(ResManager.loadKDString("2、请确认单据：【%s】的保存接口是否会默认返回单据Id信息。", "K3CloudBizAction_40", "isc-iscb-platform-core", new Object[0]), entity));
		}
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		String fieldKey = getFieldKey(ctx, entity);
		// 构建请求体
		Map<String, Object> param = new HashMap<>(3);
		param.put(PARAM_FORM_ID, entity);
		param.put(PARAM_FIELD_KEYS, "FDocumentStatus");
		// Unlike the candidate-key filters, the id is not quoted: for a key field K and id 1001
		// the filter reads K = 1001.
		param.put(PARAM_FILTER_STRING, fieldKey + " = " + id);
		List<Object> params = Collections.singletonList(param);
		Object response = NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));

		CheckResult checkResult = new CheckResult(ctx, params, url);
		List<List<Object>> result = (List<List<Object>>) checkResult.check(response);

		if (result.isEmpty())
			throw new IscBizException(String.format(ResManager.loadKDString("根据参数：%1$s,调用星空【单据查询接口】,结果是：%2$s", "K3CloudBizAction_31", "isc-iscb-platform-core", new Object[0]), params, response));
		return D.s(result.get(0).get(0));
	}

	/**
	 * 从返回的结果中获取主表的id
	 */
	public static Object getResultId(Map<String, Object> result) {
		Map<String, Object> re = (Map<String, Object>) result.get("Result");
		Map<String, Object> responseStatus = (Map<String, Object>) re.get("ResponseStatus");
		List<Object> successEntitys = (List<Object>) responseStatus.get("SuccessEntitys");
		Map<String, Object> o = (Map<String, Object>) successEntitys.get(0);
		return o.get("Id");
	}

	/**
	 * 更新
	 */
	public static Response updateCloudData(K3CloudProxyContext ctx, String entity, Map<String, Object> data, String id,
	                                       Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
		// The sent [entity, payload] pair is stored in data under $K3CloudBizData. The response
		// reports the id found by lookup, not the value returned by doActions.
		List<Object> params = new ArrayList<>(2);
		Map<String, Object> updateData = getUpdateData(ctx, data, entity, judgeFields, id, targetActionParams);
		params.add(entity);
		params.add(updateData);
		data.put("$K3CloudBizData", params);
		doActions(ctx, actions, entity, params, id);
		return new Response(id, SaveDataType.UPDATE, null);
	}

	/**
	 * 新增
	 */
	public static Response insertCloudData(K3CloudProxyContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields,
	                                       List<String> actions, Map<String, Object> targetActionParams) {
		// Starts the action chain with a null id, so the id in the response is whatever the chain
		// produces, normally the one returned by save.
		List<Object> params = new ArrayList<>(2);
		Map<String, Object> insertData = getInsertData(ctx, data, entity, judgeFields, targetActionParams);
		params.add(entity);
		params.add(insertData);
		data.put("$K3CloudBizData", params);
		Object id = doActions(ctx, actions, entity, params, null);
		return new Response(D.s(id), SaveDataType.INSERT, null);
	}

	/**
	 * Two passes: map the fields into a model that already holds the found id, then wrap that
	 * model in the request envelope.
	 */
	private static Map<String, Object> getUpdateData(K3CloudProxyContext ctx, Map<String, Object> data, String entity,
	                                                 Map<String, List<String>> judgeFields, String id, Map<String, Object> targetActionParams) {
		Map<String, Object> updateModelData = getModelData(ctx, data, entity, judgeFields, id, Boolean.FALSE);
		return getModelData(ctx, updateModelData, targetActionParams);
	}

	// 获取其他数据
	private static Map<String, Object> getModelData(K3CloudProxyContext ctx, Map<String, Object> modelData, Map<String, Object> targetActionParams) {
		// Builds the request envelope in insertion order. Entries from targetActionParams["Save"]
		// are copied first, so the Creator, IsDeleteEntry and Model keys written afterwards
		// override any keys of the same name. targetActionParams itself must not be null.
		Map<String, Object> data = new LinkedHashMap<>(12);
		Object saveParams = targetActionParams.get("Save");
		if (saveParams instanceof Map) {
			data.putAll((Map) saveParams);
		}
		data.put("Creator", getCreator(ctx));
		// IsDeleteEntry is removed from the model so it is sent at envelope level only, after
		// conversion through D.x.
		data.put("IsDeleteEntry", D.x(modelData.remove("IsDeleteEntry")));
		data.put("Model", modelData);
		return data;
	}

	private static Map<String, Object> getInsertData(K3CloudProxyContext ctx, Map<String, Object> data,
	                                                 String entity, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
		Map<String, Object> insertModelData = getModelData(ctx, data, entity, judgeFields, null, Boolean.TRUE);
		return getModelData(ctx, insertModelData, targetActionParams);
	}

	/**
	 * The creator id is cached as the "Creator" property of the ConnectionConfig for this
	 * connection's primary key, so the remote user query runs only while that property is null.
	 */
	public static Object getCreator(K3CloudProxyContext ctx) {
		String property = "Creator";
		ConnectionConfig connectionConfig = ConnectionConfig.getConnectionConfig(D.l(ctx.getConfig().getPkValue()));
		Object creator = connectionConfig.getProperty(property);
		// 这里不考虑并发
		if (creator == null) {
			creator = getCreatorFromXK(ctx);
			connectionConfig.setProperty(property, creator);
		}
		return creator;
	}

	/**
	 * Looks up FUserID in SEC_User by the connection's configured user name. Exactly one row is
	 * required: none or several throw, quoting the filter used. The result is not passed through
	 * CheckResult.
	 */
	private static Object getCreatorFromXK(K3CloudProxyContext ctx) {
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		StringBuilder fname = new StringBuilder();
		// Quotes inside the name are doubled, so a user name a'b becomes FName = 'a''b'.
		fname.append("FName = ").append('\'').append(escapeQuote(ctx.getConfig().get("user"))).append('\'');
		Map<String, Object> param = new HashMap<>(3);
		param.put(PARAM_FORM_ID, "SEC_User");
		param.put(PARAM_FIELD_KEYS, "FUserID");
		param.put(PARAM_FILTER_STRING, fname);
		List<Map<String, Object>> params = Collections.singletonList(param);
		List<List<Integer>> createrResponse = (List<List<Integer>>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
		int size = createrResponse.size();
		if (size > 1)
			throw new IscBizException(String.format(ResManager.loadKDString("根据【连接配置】中【金蝶云·星空】的【登录用户】:%1$s,找到(%2$s)条用户信息。", "K3CloudBizAction_32", "isc-iscb-platform-core", new Object[0]), fname, size));
		if (size < 1)
			throw new IscBizException(String.format(ResManager.loadKDString("请确认【连接配置】中【金蝶云·星空】的【登录用户】:%s,是否存在星空系统的用户表中。", "K3CloudBizAction_33", "isc-iscb-platform-core", new Object[0]), fname));
		return createrResponse.get(0).get(0);
	}

	/**
	 * Loads the entity's field metadata and fills a fresh ordered map, so the primary key put
	 * first keeps the first position.
	 */
	private static Map<String, Object> getModelData(K3CloudProxyContext ctx, Map<String, Object> data,
	                                                String entity, Map<String, List<String>> judgeFields, String id, Boolean isInsert) {
		Map<String, Object> modelDataMap = new LinkedHashMap<>();
		Map<Object, List<Object>> metaData = getEntityMetaDate(ctx, entity);
		return getModelData(ctx, metaData, data, judgeFields, modelDataMap, id, isInsert);
	}

	/**
	 * Maps each source field into modelDataMap. With an id, the primary key goes in first and the
	 * source's own key field is skipped so the lookup result wins. Keys starting with $ or # are
	 * copied unchanged. Other keys are written by the setter that K3CloudDataTypeParser picks from
	 * the type metadata, and setter errors are rethrown with the field name, value and cause.
	 */
	public static Map<String, Object> getModelData(K3CloudProxyContext ctx, Map<Object, List<Object>> dataTypeMap,
	                                               Map<String, Object> data, Map<String, List<String>> judgeFields, Map<String, Object> modelDataMap, String id, Boolean isInsert) {
		String fieldKey = getPrimaryKey(dataTypeMap);
		if (null != id) {
			modelDataMap.put(fieldKey, id);
		}
		String pk = D.s(data.get("$pk"));
		for (Entry<String, Object> cloudDataMap : data.entrySet()) {
			String cloudDataKey = cloudDataMap.getKey();
			if (null != id && cloudDataKey.equals(fieldKey)) {
				continue;
			} else if (cloudDataKey.startsWith("$") || cloudDataKey.startsWith("#")) {
				modelDataMap.put(cloudDataKey, cloudDataMap.getValue());
				continue;
			} else {
				K3CloudSetter setter = K3CloudDataTypeParser.getSetter(ctx, data, dataTypeMap, judgeFields, cloudDataKey, isInsert);
				try {
					setter.setObjValue(modelDataMap, cloudDataMap);
				} catch (Exception e) {
					throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）赋值（%2$s）出错，原因：%3$s", "K3CloudBizAction_34", "isc-iscb-platform-core", new Object[0]), cloudDataKey,
							cloudDataMap.getValue(), e.getMessage()), e);
				}
				// 新增时，且没有主表pk时，删除pk字段。
				if (isInsert && pk == null) {
					modelDataMap.remove(fieldKey);
				}
			}
		}
		return modelDataMap;
	}

	// 清空主键字段缓存
	private void clean() {
		primaryKeyCacheMap.clear();
	}

	/**
	 * 获取实体的主键id名称
	 *
	 * @param ctx    当前代理上下文环境
	 * @param entity 实体的全名
	 * @return 主键id的名称
	 */
	public static String getFieldKey(K3CloudProxyContext ctx, String entity) {
		// Caches the entity's primary-key field name. A metadata set without a key stores null, so
		// the next call misses the cache and fetches the metadata again.
		String pk = primaryKeyCacheMap.get(entity);
		if (pk == null) {
			Map<Object, List<Object>> metaDataToMap = getEntityMetaDate(ctx, entity);
			pk = getPrimaryKey(metaDataToMap);
			primaryKeyCacheMap.put(entity, pk);
		}
		return pk;
	}

	// 存放实体及分录主键字段缓存
	private static Map<String, String> primaryKeyCacheMap = new HashMap<>(200);

	/**
	 * Same caching as getFieldKey, but the metadata comes from the entry schema rather than the
	 * entity.
	 */
	public static String getPrimaryKeyBySchema(K3CloudProxyContext ctx, String schema) {
		String pk = primaryKeyCacheMap.get(schema);
		if (pk == null) {
			Map<Object, List<Object>> entityEntryMetaDataToMap = getEntryMetaDate(ctx, schema);
			pk = getPrimaryKey(entityEntryMetaDataToMap);
			primaryKeyCacheMap.put(schema, pk);
		}
		return pk;
	}

	/**
	 * Returns the text before the first dot of the root entity's full_name: "A.B.C" gives "A", a
	 * name without dots is returned whole, and a name made only of dots gives null.
	 */
	public static String getFullNameBySchema(K3CloudProxyContext ctx, String schema) {
		if (StringUtil.isEmpty(schema)) {
			throw new IscBizException(String.format(ResManager.loadKDString("分录的数据模型是：%s", "K3CloudBizAction_35", "isc-iscb-platform-core", new Object[0]), schema));
		}
		DynamicObjectCollection entryMeta = QueryCloudData.getEntryMeta(ctx, schema);
		DynamicObject rootEntity = entryMeta.getRootEntity();
		String fullName = rootEntity.getString("full_name");
		String[] split = fullName.split("\\.");
		String entityFullName = null;
		if (split.length > 0) {
			entityFullName = split[0];
		}
		return entityFullName;
	}

	/**
	 * 获取实体的元数据信息
	 *
	 * @param ctx    当前代理上下文环境
	 * @param entity 实体的全名
	 * @return 单据的元数据信息
	 */
	public static Map<Object, List<Object>> getEntityMetaDate(K3CloudProxyContext ctx, String entity) {
		// Rejects an empty entity name before any remote metadata query.
		if (StringUtil.isEmpty(entity)) {
			throw new IscBizException(ResManager.loadKDString("单据的全名是空。", "K3CloudBizAction_22", "isc-iscb-platform-core", new Object[0]));
		}
		DynamicObjectCollection metaData = QueryCloudData.getEntityMeta(ctx, entity);
		return getDataType(metaData);
	}

	/**
	 * 获取子集的元数据信息
	 *
	 * @param ctx    当前代理上下文环境
	 * @param schema 子集的数据模型
	 * @return 子集的元数据信息
	 */
	public static Map<Object, List<Object>> getEntryMetaDate(K3CloudProxyContext ctx, Object schema) {
		// Same conversion for an entry schema; emptiness is judged by ObjectUtils, so the schema
		// may be any object.
		if (ObjectUtils.isEmpty(schema)) {
			throw new IscBizException(String.format(ResManager.loadKDString("分录的数据模型是：%s", "K3CloudBizAction_35", "isc-iscb-platform-core", new Object[0]), schema));
		}
		DynamicObjectCollection metaData = QueryCloudData.getEntryMeta(ctx, schema);
		return getDataType(metaData);
	}

	/**
	 * 封装元数据信息为一个map
	 *
	 * @return map内容为type、schema、是否是主键
	 */
	private static Map<Object, List<Object>> getDataType(DynamicObjectCollection metaData) {
		// Each metadata row becomes prop_name → [data_type, data_schema, is_primary_key];
		// getPrimaryKey reads index 2. A repeated prop_name replaces the earlier row.
		Map<Object, List<Object>> entryDataTypeMap = new HashMap<>(metaData.size());
		for (DynamicObject field : metaData) {
			List<Object> entryDataTypeList = new ArrayList<>(3);
			String prop_name = field.getString("prop_name");
			String data_type = field.getString("data_type");
			String data_schema = field.getString("data_schema");
			Boolean is_primary_key = field.getBoolean("is_primary_key");
			entryDataTypeMap.put(prop_name, entryDataTypeList);
			entryDataTypeList.add(data_type);
			entryDataTypeList.add(data_schema);
			entryDataTypeList.add(is_primary_key);// 是否是主键
		}
		return entryDataTypeMap;
	}

	/**
	 * 获取实体主键字段名称
	 *
	 * @param dataTypeMap 星空数据字典信息
	 * @return 主键字段名称，不存在时为null
	 */
	public static String getPrimaryKey(Map<Object, List<Object>> dataTypeMap) {
		// Returns the first flagged field in HashMap iteration order, so with several flagged
		// fields which one is returned is not defined; with none, null.
		for (Entry<Object, List<Object>> m : dataTypeMap.entrySet()) {
			Boolean isPrimaryKey = (Boolean) m.getValue().get(2);
			if (isPrimaryKey) {
				return m.getKey().toString();
			}
		}
		return null;
	}

	/**
	 * Delete does no status check: the looked-up id goes straight to the Delete API, and an absent
	 * bill gives NOP with a $reason.
	 */
	private static Response deleteCloudAction(K3CloudProxyContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields) {
		String id = queryPrimaryKey(ctx, entity, judgeFields, data);
		if (null == id) {// 当前数据不存在，无需删除
			data.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3CloudBizAction_52", "isc-iscb-platform-core", new Object[0]));
			return new Response(id, SaveDataType.NOP, null);
		}
		doAction(ctx, entity, id, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Delete.common.kdsvc");
		return new Response(id, SaveDataType.DELETE, null);
	}

	/**
	 * 根据候选键查询是否存在关联数据
	 */
	private static String queryPrimaryKey(K3CloudProxyContext ctx, String entity, Map<String, List<String>> judgeFields, Map<String, Object> data) {
		// Fast path: when data already holds a non-empty value in the primary-key field, the
		// lookup queries by that value. Only when this finds nothing does it fall back to the AND
		// of all candidate key fields. In both paths, more than one matching row throws.
		String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		String fieldKey = getFieldKey(ctx, entity);
		// 优化：如果主键字段的值是带含义的值，可直接根据该字段查询是否存在。
		Object fieldValue = data.get(fieldKey);
		if (!ObjectUtils.isEmpty(fieldValue)) {
			List<Map<String, Object>> paramsById = getParamsById(entity, fieldKey, fieldValue, judgeFields);
			List<List<Object>> objects = getObjects(ctx, url, paramsById);
			String id = getPrimaryKeyFromResponse(judgeFields, objects, entity);
			if (null != id) {
				return id;
			}
		}

		// 需要根据候选键查询主键值的方式
		Object params = getParams(ctx, entity, judgeFields, data, fieldKey);
		List<List<Object>> objects = getObjects(ctx, url, params);
		return getPrimaryKeyFromResponse(judgeFields, objects, entity);
	}

	/**
	 * The key value is quoted and escaped, and FieldKeys starts with the key field, so column 0 of
	 * each returned row is the id.
	 */
	private static List<Map<String, Object>> getParamsById(String entity, String fieldKey, Object fieldValue, Map<String, List<String>> judgeFields) {
		Map<String, Object> param = new HashMap<>(3);
		param.put(PARAM_FORM_ID, entity);
		param.put(PARAM_FIELD_KEYS, getFieldKeys(entity, fieldKey, judgeFields));
		param.put(PARAM_FILTER_STRING, fieldKey + " = '" + escapeQuote(fieldValue) + "'");
		return Collections.singletonList(param);
	}

	/**
	 * The "$" entry of judgeFields holds the main table's candidate keys. The key field comes
	 * first and is not repeated: key K with fields [A, K, B] gives "K,A,B".
	 */
	private static Object getFieldKeys(String entity, String fieldKey, Map<String, List<String>> judgeFields) {
		List<String> fields = judgeFields.get("$");
		int size = fields.size();
		if (size < 1)
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "K3CloudBizAction_36", "isc-iscb-platform-core", new Object[0]), entity));

		StringBuilder stringBuilder = new StringBuilder();
		if (fieldKey != null) {
			stringBuilder.append(fieldKey);
		}
		for (int i = 0; i < size; i++) {
			String field = fields.get(i);
			if (field.equals(fieldKey))
				continue;
			if (stringBuilder.length() > 0)
				stringBuilder.append(',');
			stringBuilder.append(field);
		}
		return stringBuilder;
	}

	/**
	 * Sends the query without CheckResult and treats the reply as rows of columns.
	 */
	private static List<List<Object>> getObjects(K3CloudProxyContext ctx, String url, Object params) {
		return (List<List<Object>>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
	}

	/**
	 * Zero rows means the bill does not exist (null); one row gives its first column as the id;
	 * more rows throw, naming the candidate key fields.
	 */
	private static String getPrimaryKeyFromResponse(Map<String, List<String>> judgeFields, List<List<Object>> objects, String entity) {
		int size = objects.size();
		if (size < 1)
			return null;
		if (size == 1) {
			return getPrimaryKeyFromList(objects);
		}
		throw new IscBizException(String.format(ResManager.loadKDString("实体 %1$s根据候选键%2$s查询到多条记录!", "K3CloudBizAction_37", "isc-iscb-platform-core", new Object[0]), entity, String.join(",", judgeFields.get("$"))));
	}

	private static String getPrimaryKeyFromList(List<List<Object>> objects) {
		List<Object> objects1 = objects.get(0);
		Object id = objects1.get(0);
		return D.s(id);
	}

	/**
	 * FieldKeys holds only the primary-key field, so each returned row has the id as its single
	 * column.
	 */
	public static Object getParams(K3CloudProxyContext ctx, String entity, Map<String, List<String>> judgeFields, Map<String, Object> data, String fieldKey) {
		Object filter = getFilter(ctx, data, entity, judgeFields);
		Map<String, Object> param = new HashMap<>(3);
		param.put(PARAM_FORM_ID, entity);
		param.put(PARAM_FIELD_KEYS, fieldKey);
		param.put(PARAM_FILTER_STRING, filter);
		return Collections.singletonList(param);
	}

	/**
	 * Joins every candidate key as field='value' with AND: fields [A, B] with values x and it's
	 * give A='x' AND B='it''s'. A missing value is written as 'null'.
	 */
	private static Object getFilter(K3CloudProxyContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields) {
		List<String> fields = judgeFields.get("$");
		if (fields == null || fields.isEmpty())
			throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "K3CloudBizAction_36", "isc-iscb-platform-core", new Object[0]), entity));
		StringBuilder fieldParam = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			String field = fields.get(i);
			Object fieldValue = data.get(field);
			if (i < fields.size() - 1)
				fieldParam.append(field).append('=').append('\'').append(escapeQuote(getFieldValue(ctx, fieldValue))).append('\'').append(" AND ");
			else
				fieldParam.append(field).append('=').append('\'').append(escapeQuote(getFieldValue(ctx, fieldValue))).append('\'');
		}
		return fieldParam;
	}

	// 过滤条件中的值：单引号转义
	private static String escapeQuote(Object value) {
		// Doubles single quotes so a value cannot end the quoted literal early; null becomes the
		// text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 获取对应的ICID的字段值
	 *
	 * @param ctx       连接数据
	 * @param fieldValue 需要获取的值
	 */
	public static Object getFieldValue(K3CloudProxyContext ctx, Object fieldValue) {
		// A non-empty Map value is treated as per-connection values and resolved by the
		// connection's "icid" setting: {X=5, Y=7} with icid Y yields 7, and a missing key yields
		// null. Any other value is returned unchanged.
		if (!ObjectUtils.isEmpty(fieldValue) && fieldValue instanceof Map) {
			Map m = (Map)fieldValue;
			Object icid = ctx.getConfig().get("icid");
			return m.get(icid);
		}
		return fieldValue;
	}

}
