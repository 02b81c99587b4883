/*
 * Sends the records held in a flow variable to the message topic bound to res. invoke accepts a
 * single map or a list, and ignores any other value, including null. pushListData builds a
 * DataCopyOutput from the topic config and a MessagePublisherParam, writes each record after
 * buildDataBySchema reshapes it, and commits once after all writes. Any failure rolls back and is
 * rethrown as an IscBizException carrying the original records as JSON. Reshaping keeps only the
 * configured field_name entries; a dotted name picks a field inside an entry, which is a sub-map
 * or a list of maps.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.PublishTopicSchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyOutput;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;

public class MessagePublisherApplication implements Application {

	private Resource res;
	private final String metadataVarName;
	private final int batchSize;
	private final List<Map<String, Object>> fields;
	private final DynamicObject metaschema;

	public MessagePublisherApplication(Resource res, String metadataVarName, DynamicObject metaschema, int batchSize, List<Map<String, Object>> fields) {
		this.res = res;
		this.metadataVarName = metadataVarName;
		this.metaschema = metaschema;
		this.fields = fields;
		// A negative batch size is clamped to 0.
		this.batchSize = Math.max(batchSize, 0);
	}

	/**
	 * A new output is built on each invoke, and the topic config is looked up by the resource id
	 * at that time.
	 */
	private DataCopyOutput initOutput() {
		PublishTopicSchema pubTopic = PublishTopicSchema.get(res.getId());
		DynamicObject publisher = pubTopic.getConfig();
		DataCopyConsumer param = new MessagePublisherParam(metaschema, publisher, batchSize);
		return new DataCopyOutput(param);
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		Object data = e.get(metadataVarName);
		if (data instanceof Map<?, ?>) {
			Map<String, Object> val = (Map<String, Object>) data;
			pushListData(Collections.singletonList(val));
		} else if (data instanceof List) {
			pushListData((List<Map<String, Object>>) data);
		}
	}


	private void pushListData(List<Map<String, Object>> data) {
		DataCopyOutput output = initOutput();
		try {
			//构造消息数据
			for (Map<String, Object> val : data) {
				val = buildDataBySchema(val);
				output.write(val);
			}
			output.commit();
		} catch (Throwable err) {
			// Rollback happens before rethrowing, and the output is disposed in the finally block
			// either way.
			output.rollback(err);
			// An error that is already an IscBizException keeps its own message and gets the
			// records attached; any other error is wrapped first.
			if (err instanceof IscBizException) {
				((IscBizException) err).setData(Json.toString(data));
				throw err;
			} else {
				IscBizException wrapped = new IscBizException(err.getMessage(), err);
				wrapped.setData(Json.toString(data));
				throw wrapped;
			}
		} finally {
			output.dispose();
		}
	}

	private Map<String, Object> buildDataBySchema(Map<String, Object> data) {
		// With no configured fields the record is sent unchanged, as the same map instance.
		if (fields.isEmpty()) {//原数据发送，不构造数据
			return data;
		}
		Map<String, Object> map = new LinkedHashMap<>(data.size());
		// Fields are handled in their configured order: getValue extracts each one from the source
		// and putValues merges it into the output map.
		for (Map<String, Object> field : fields) {
			String field_name = D.s(field.get("field_name"));
			Object value = getValue(data, field_name);
			putValues(map, field_name, value);
		}
		return map;
	}

	private void putValues(Map<String, Object> map, String field_name, Object value) {
		// For "entry.field", the first field of an entry stores the whole extracted entry value,
		// and later fields of the same entry are merged into it. For example, fields "e.a" then
		// "e.b" on a two-row list e first store [{a:..},{a:..}], then add b to each row.
		if (field_name.contains(".")) {
			int endIndex = field_name.indexOf('.');
			String entryName = field_name.substring(0, endIndex);
			Object entryMap = map.get(entryName);
			if (entryMap != null) {
				setTarEntryMap(entryMap, field_name.substring(endIndex + 1), value);
			} else {
				map.put(entryName, value);
			}
		} else {
			map.put(field_name, value);
		}
	}

	private void setTarEntryMap(Object entryTarMap, String field_name, Object entrySrcValue) {
		// Lists are merged element by element and maps by putAll; when the shapes differ, nothing
		// is merged.
		if (entryTarMap instanceof List && entrySrcValue instanceof List) {
			List<Object> entryTarList = (List<Object>) entryTarMap;
			List<Object> entrySrcList = (List<Object>) entrySrcValue;
			// The target list must be at least as long as the source list, because each source
			// index i is read from the target too.
			for (int i = 0; i < entrySrcList.size(); i++) {
				entryTarList = calcEntryValue(field_name, entryTarList, entrySrcList, i);
			}
		} else if (entryTarMap instanceof Map && entrySrcValue instanceof Map) {
			Map<String, Object> tarMap = (Map<String, Object>) entryTarMap;
			Map<String, Object> srcMap = (Map<String, Object>) entrySrcValue;
			tarMap.putAll(srcMap);
		}
	}

	/**
	 * For row i, the first segment of field_name is looked up in both rows. If the target lacks it
	 * and the source holds a nested list or map, the nested value is copied. If the source holds
	 * nested data, the rest of the path is merged recursively. Otherwise all keys of the source
	 * row are copied. If either row is not a map, the source list is returned, and the loop uses
	 * it as the target for the remaining indices without replacing the list stored in the map.
	 */
	private List<Object> calcEntryValue(String field_name, List<Object> entryTarList, List<Object> entrySrcList, int i) {
		int endIndex = field_name.indexOf('.');
		String entryName = endIndex == -1 ? field_name : field_name.substring(0, endIndex);
		Object entryTarVal = entryTarList.get(i);
		Object entrySrcVal = entrySrcList.get(i);
		if (entryTarVal instanceof Map && entrySrcVal instanceof Map) {
			Map tarMap = (Map) entryTarVal;
			Object tarVal = tarMap.get(entryName);
			Map srcMap = (Map) entrySrcVal;
			Object srcVal = srcMap.get(entryName);
			if (tarVal == null && (srcVal instanceof List || srcVal instanceof Map)) {
				tarMap.put(entryName, srcVal);
			} else if (srcVal instanceof Map || srcVal instanceof List) {
				setTarEntryMap(tarVal, endIndex == -1 ? field_name : field_name.substring(endIndex + 1), srcVal);
			} else {
				tarMap.putAll(srcMap);
			}
		} else {
			entryTarList = entrySrcList;
		}
		return entryTarList;
	}

	private Object getValue(Map<String, Object> data, String field_name) {
		int index = 0;
		//是否包含子实体字段 sub_entry_name.sub_entry_field_key
		if ((index = field_name.indexOf('.')) > 0) {
			String entryName = field_name.substring(0, index);
			Object entryData = data.get(entryName);
			// Each non-null list row yields a map keyed by the next path segment; for example,
			// "e.a" on e=[{a:1,x:2},null] gives [{a:1}].
			if (entryData instanceof List) {
				List<Map<String, Object>> entryList = (List<Map<String, Object>>) entryData;
				List<Object> tmpList = new ArrayList<>(entryList.size());
				for (Map<String, Object> entryDataMap : entryList) {
					if (entryDataMap == null) {
						continue;
					}
					String fieldName = field_name.substring(index + 1);
					Map tmpMap = new HashMap<>();
					Object value = getValue(entryDataMap, fieldName);
					String[] nextName = fieldName.split("\\.");
					tmpMap.put(nextName[0], value);
					tmpList.add(tmpMap);
				}
				return tmpList;
			} else if (entryData instanceof Map) {
				String fieldName = field_name.substring(index + 1);
				Map tmpMap = new HashMap<>();
				String[] nextName = fieldName.split("\\.");
				tmpMap.put(nextName[0], getValue((Map<String, Object>) entryData, fieldName));
				return tmpMap;
			}
			// Any other entry value, including null, is returned as it is.
			return entryData;
		}
		return data.get(field_name);
	}

	/**
	 * An ExprGetter is evaluated against the execution, and any other value passes through
	 * unchanged.
	 */
	public static Object getValue(Execution e, Object value) {
		if (value instanceof ExprGetter) {
			ExprGetter exprGetter = (ExprGetter) value;
			value = exprGetter.get(e);
		}
		return value;
	}


}
