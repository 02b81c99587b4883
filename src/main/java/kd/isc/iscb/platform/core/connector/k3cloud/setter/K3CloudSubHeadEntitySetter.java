/*
 * Fills a sub-header entity field in the model from a source value. A map has its sub-header
 * primary key removed and is converted into a nested model through
 * `K3CloudBizAction.getModelData`, using the sub-header's entry metadata with `judgeFields` and
 * `isInsert`. A list may hold at most one row; a row in key/value form is stored unchanged, and
 * any other row takes the map path. Any other value is copied as is.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3CloudSubHeadEntitySetter implements K3CloudSetter {

	/**
	 * Index 1 of each entry is the sub-header's schema number, used both for its metadata and for
	 * its primary-key name.
	 */
	private Map<Object, List<Object>> dataTypeMap;
	private Boolean isInsert;
	private K3CloudProxyContext ctx;
	/**
	 * Passed unchanged, with `isInsert`, to `getModelData` for the nested model.
	 */
	private Map<String, List<String>> judgeFields;

	public K3CloudSubHeadEntitySetter(K3CloudProxyContext ctx, Map<Object, List<Object>> dataTypeMap,
			Map<String, List<String>> judgeFields, Boolean isInsert) {
		this.dataTypeMap = dataTypeMap;
		this.isInsert = isInsert;
		this.ctx = ctx;
		this.judgeFields = judgeFields;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
		String key = cloudDataMap.getKey();
		Object value = cloudDataMap.getValue();
		if (value instanceof Map) {
			getSubHeadEntityFromMap(modelDataMap, key, (Map<String, Object>) value);
		} else if (value instanceof List) {
			getSubHeadEntityFromList(modelDataMap, key, (List<Map<String, Object>>) value);
		} else {
			modelDataMap.put(key, value);
		}
	}

	private void getSubHeadEntityFromList(Map<String, Object> modelDataMap, String key,
			List<Map<String, Object>> value) {
		// 子单据头只允许一行数据
		int size = value.size();
		// A sub-header holds a single row, so two or more rows are rejected.
		if (size > 1) {
			throw new IscBizException(
					String.format(
							ResManager.loadKDString("子单据头：(%1$s), 存在数据行数：(%2$s).", "K3CloudSubHeadEntitySetter_2",
									"isc-iscb-platform-core"),
							key, size));
		}
		Map<String, Object> valueMap = value.get(0);
		// 如果键值对的形式
		if (valueMap.containsKey("Key") || valueMap.containsKey("Value")) {
			// A key/value-style row keeps the whole list as the field value without converting it.
			modelDataMap.put(key, value);
		} else {
			getSubHeadEntityFromMap(modelDataMap, key, valueMap);
		}
	}

	private void getSubHeadEntityFromMap(Map<String, Object> modelDataMap, String key, Map<String, Object> valueMap) {
		// The primary key must be removed before the nested model is built, so it is not sent as
		// part of the sub-header.
		checkEntityOperationType(modelDataMap, key, valueMap);
		// 临时数据结构
		Map<String, Object> entryEntityCloum = new LinkedHashMap<>(16);
		// 子对象字段
		Map<Object, List<Object>> entityEntryMetaDataToMap = K3CloudBizAction.getEntryMetaDate(ctx,
				dataTypeMap.get(key).get(1));
		// Each call starts from a fresh `LinkedHashMap`, so the nested model's field order follows
		// insertion order.
		modelDataMap.put(key, K3CloudBizAction.getModelData(ctx, entityEntryMetaDataToMap, valueMap, judgeFields,
				entryEntityCloum, null, isInsert));
	}

	private void checkEntityOperationType(Map<String, Object> modelDataMap, String key, Map<String, Object> value) {
		// 移除子单据头的主键字段
		List<Object> entryInfo = dataTypeMap.get(key);
		String schemaNumber = D.s(entryInfo.get(1));
		String fieldKey = K3CloudBizAction.getPrimaryKeyBySchema(ctx, schemaNumber);
		// This removal changes the caller's map itself, not a copy.
		value.remove(fieldKey);
	}
}
