/*
 * Resolves a multi-type base-data field into the model entry `{primaryKeyProp: id}`. The field's
 * type descriptor (index 0 in `dataTypeMap`, of the form `type?controlField`) names a control
 * field, and the value of that field in `data` is the form ID of the referenced record. A scalar
 * value is wrapped directly as the ID. A map value is turned into a filter from its primary key,
 * its other fields or its `$default` entry. That filter is sent to the remote ExecuteBillQuery
 * endpoint, and the first cell returned becomes the ID.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 多类型基础资料赋值
 * 数据类型格式为 {类型}?{类型字段}，类型字段的值即为组成基础资料的 FormId
 */
public class K3CloudMultiREFSetter implements K3CloudSetter {

	/**
	 * Keyed by field key; index 0 holds the `type?controlField` descriptor and index 1 the entity
	 * number used to find the reference field's primary-key name.
	 */
	private Map<Object, List<Object>> dataTypeMap;
	/**
	 * The whole source record, read only to fetch the control field's value.
	 */
	private Map<String, Object> data;
	private K3CloudProxyContext ctx;

	public K3CloudMultiREFSetter(K3CloudProxyContext ctx, Map<String, Object> data, Map<Object, List<Object>> dataTypeMap) {
		this.data = data;
		this.dataTypeMap = dataTypeMap;
		this.ctx = ctx;
	}

	/**
	 * 构建多类型基础资料字段数据的结构<br/>
	 * 根据类型字段取出组成基础资料的 FormId，再调用云星空的接口查找对应数据的主键
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
		String key = cloudDataMap.getKey();
		Object value = cloudDataMap.getValue();

		List<Object> properList = dataTypeMap.get(key);
		// The key must be present in `dataTypeMap`; a missing entry fails here with a
		// NullPointerException rather than the business exception below.
		String type = D.s(properList.get(0));
		if (StringUtil.isEmpty(type)) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("多类型基础资料：%1$s的数据类型格式是%2$s", "K3CloudMultiREFSetter_10",
							"isc-iscb-platform-core"),
					key, type));
		}
		// For example, `X?FType` splits into `["X","FType"]`, so `controlFieldKey` becomes
		// `FType`; a descriptor without `?` yields one element and is rejected.
		String[] types = type.split("\\?");
		if (types.length < 2) {
			throw new IscBizException(String.format(ResManager.loadKDString("多类型基础资料：%1$s的数据类型格式是%2$s,请重新同步集成对象",
					"K3CloudMultiREFSetter_11", "isc-iscb-platform-core"), key, type));
		}
		String controlFieldKey = types[1];

		// The literal text `null`, in any case, is treated the same as a missing control field.
		if (controlFieldKey.equalsIgnoreCase("null") || StringUtils.isEmpty(controlFieldKey)) {
			throw new IscBizException(String.format(ResManager.loadKDString("多类型基础资料：%s关联属性不能为空,请重新同步集成对象",
					"K3CloudMultiREFSetter_12", "isc-iscb-platform-core"), key));
		}
		// 根据类型字段取出组成基础资料的 formId
		String formId = D.s(data.get(controlFieldKey));
		// 校验多类型字段是否取到数据
		if (formId == null && value != null) {
			// Only a missing form ID together with a non-null value fails; when both are null,
			// processing continues with a null form ID.
			throw new IscBizException(String.format(
					ResManager.loadKDString("多类型基础资料：%s类型字段未赋值，请检查集成方案是否配置了映射关系.",
							"K3CloudMultiREFSetter_16", "isc-iscb-platform-core"),
					controlFieldKey));
		}
		buildRefData(modelDataMap, cloudDataMap, formId);
	}

	/**
	 * 构建关联字段数据
	 * 
	 * @param model
	 * @param refData
	 * @param typeFormId 组成基础资料的 FormId
	 */
	@SuppressWarnings("unchecked")
	public void buildRefData(Map<String, Object> model, Map.Entry<String, Object> refData, String typeFormId) {

		String refProp = refData.getKey();
		Object refValue = refData.getValue();

		// 获取关联单据的主键(也可能是辅助资料)
		String refPKProp = getRefPrimaryKeyProp(refProp);

		// Only map values are looked up remotely; any other value is taken as the ID already and
		// wrapped without a query.
		if (refValue instanceof Map) {
			buildRefDataFromMap(model, refProp, (Map<String, Object>) refValue, typeFormId, refPKProp);
		} else {
			Map<String, Object> refPKData = new HashMap<>(2);
			refPKData.put(refPKProp, refValue);
			model.put(refProp, refPKData);
		}

	}

	/**
	 * 获取关联属性的主键名称
	 * 
	 * @param refProp
	 * @return
	 */
	private String getRefPrimaryKeyProp(String refProp) {
		// The key of the nested object written into the model comes from the referencing field's
		// own entity (index 1), not from the type form.
		String entity = D.s(dataTypeMap.get(refProp).get(1));
		return K3CloudBizAction.getPrimaryKeyBySchema(ctx, entity);
	}

	private void buildRefDataFromMap(Map<String, Object> model, String refProp, Map<String, Object> refValue,
			String typeFormId, String refPKProp) {

		// A map whose values are all null clears the field instead of raising an error.
		if (isEmpty(refValue)) {
			model.put(refProp, null);
			return;
		}

		// 获取多类型 组成基础资料的主键
		String typeFormPkProp = K3CloudBizAction.getPrimaryKeyBySchema(ctx, typeFormId);

		// Working on a copy keeps the `remove` calls below from changing the caller's map.
		Map<String, Object> refData = new HashMap<>(refValue);
		Object pkValue = refData.remove(typeFormPkProp);
		Object defaultValue = refData.remove("$default");
		Map<String, Object> refPKData = new HashMap<>(2);

		// The priority is primary key, then the remaining fields, then `$default`. For example,
		// with primary key `FID`, `{FNumber:"A01", $default:"B"}` has no `FID`, leaves
		// `{FNumber:"A01"}`, and filters on `FNumber`, so `$default` is ignored.
		if (!ObjectUtils.isEmpty(pkValue)) {
			// 通过主键传递过来的数据
			Object id = queryIdByData(typeFormId, typeFormPkProp, pkValue);
			refPKData.put(refPKProp, id);
		} else if (!refData.isEmpty()) {
			// 按其余字段过滤
			Object id = queryIdByData(typeFormId, typeFormPkProp, refData);
			refPKData.put(refPKProp, id);
		} else if (!ObjectUtils.isEmpty(defaultValue)) {
			// 默认值的
			Object id = queryIdByData(typeFormId, typeFormPkProp, defaultValue);
			refPKData.put(refPKProp, id);
		} else {
			// Reached when the primary key and `$default` are empty and no other fields remain.
			throw new IscBizException(
					String.format(ResManager.loadKDString(
							"多类别基础资料赋值失败，字段：【%1$s】,源单赋值为：%2$s", "K3CloudMultiREFSetter_14",
							"isc-iscb-platform-core"),
							refProp, refValue));

		}
		model.put(refProp, refPKData);
	}

	/**
	 * 所有值都为空时返回true，只要有一个有值就返回false
	 * 
	 * @param refValue
	 * @return
	 */
	private boolean isEmpty(Map<String, Object> refValue) {
		for (Object value : refValue.values()) {
			String s = D.s(value);
			if (s != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据不同的基础资料和设置的主键和条件查找最终的id
	 * 
	 * @param typeFormId
	 * @param typeFormPkProp
	 * @param refData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Object queryIdByData(String typeFormId, String typeFormPkProp, Object refData) {

		String url = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";

		Object filter = getFilter(refData, typeFormPkProp);
		final Map<String, Object> param = new HashMap<>(4);
		param.put("FormId", typeFormId);
		// Only the type form's primary-key column is requested, so the first cell of each row is
		// the ID.
		param.put("FieldKeys", typeFormPkProp);
		param.put("FilterString", filter);
		List<Object> params = Collections.singletonList(param);
		List<List<Object>> response = (List<List<Object>>) NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params),
				CookieCache.get(ctx.getConfig()));
		CheckResult checkResult = new CheckResult(ctx, params, url);
		// The checked result replaces the raw response, and only that result is tested for
		// emptiness.
		response = (List<List<Object>>) checkResult.check(response);
		if (ObjectUtils.isEmpty(response)) {
			throw new IscBizException(String
					.format(
							ResManager.loadKDString("基础资料： (%1$s) 中不存在条件为 (%2$s) 的数据",
									"K3CloudMultiREFSetter_15", "isc-iscb-platform-core"),
							typeFormId, filter));
		}
		// When several rows match, the first row's ID is used.
		return response.get(0).get(0);
	}

	/**
	 * 获取过滤条件 不需要带括号
	 * 
	 * @param refData
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Object getFilter(Object refData, String fieldKey) {
		StringBuilder filter = new StringBuilder();
		if (refData instanceof Map) {
			return getFilterFromMap((Map<String, Object>) refData, filter);
		} else {
			// A scalar is matched against the primary key: field `FID` with value `100` gives `FID
			// = '100'`.
			filter.append(fieldKey).append(" = ").append('\'').append(escapeQuote(refData)).append('\'');
		}
		return filter;
	}

	/**
	 * 根据各字段值拼接查询条件
	 * 
	 * @param refData
	 * @param filter
	 * @return
	 */
	private String getFilterFromMap(Map<String, Object> refData, StringBuilder filter) {
		// `i` only decides whether ` and ` is needed. `{FNumber:"A", FName:"B"}` yields `FNumber =
		// 'A' and FName = 'B'`, in the map's iteration order.
		int i = 0;
		for (Map.Entry<String, Object> data : refData.entrySet()) {
			if (i > 0) {
				filter.append(" and ");
			}
			String key = data.getKey();
			// Each value is converted by `getFieldValue` before quoting, so a nested value can be
			// reduced to a plain one.
			Object value = K3CloudBizAction.getFieldValue(ctx, data.getValue());
			filter.append(key).append(" = ").append('\'').append(escapeQuote(value)).append('\'');
			i++;
		}
		return filter.toString();
	}

	// 单引号加倍，避免值中的引号破坏过滤条件
	private static String escapeQuote(Object value) {
		// A null value becomes the text `null` inside the quotes.
		return String.valueOf(value).replace("'", "''");
	}

}
