/*
 * Builds the request and response parameter rows of an open API from the field mappings of an
 * integration scheme. getInputFields and getOutputFields turn mapped column paths, dotted for
 * nested fields, into a nested map whose leaves are 1. addInput and addMeta2Output then walk that
 * map depth first. They add one row per key with a fresh id, the parent row's id as pid and the
 * depth as level, and switch to the referenced schema for nested keys. Other helpers add scheme
 * parameters as top-level input rows and write version-specific success or error flags into a
 * result map.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.api.ApiUtil;
import kd.isc.iscb.platform.core.api.openapi.OpenApiConstFields;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class IscApiUtil implements OpenApiConstFields, Const {
	/**
	 * 递归解析srcFields构造入参
	 */
	public static void addInput(DynamicObjectCollection inputEntries, MetaDataSchema metaData, Map<String, Object> srcFields) {
		// A wrapping "data" row gets pid 0 and level 1, and every key of srcFields is added below
		// it at level 2 with this id as parent.
		long id = getId();
		int level = 1;
		OpenApiField dataField = new OpenApiField("data", "STRUCT");
		addInputField(inputEntries, 0, id, level, dataField);
		addMeta2Input(inputEntries, metaData, srcFields, id, level + 1);
	}

	public static void addMeta2Input(DynamicObjectCollection inputEntries, MetaDataSchema metaData, Map<String, Object> srcFields,
			long id, int level) {
		addInputEntry(inputEntries, metaData, srcFields, id, level);
	}

	/**
	 * Only Map values recurse; the leaf value 1 stops the walk, so a path a.b yields row a with
	 * child row b. metaData is null below a field without a referenced schema, and OpenApiField is
	 * then built with that null.
	 */
	private static void addInputEntry(DynamicObjectCollection inputEntries, MetaDataSchema metaData, Object srcFields, long parentId, int level) {
		if (srcFields instanceof Map) {
			Map<String, Object> src = (Map<String, Object>) srcFields;
			for (Map.Entry<String, Object> srcField : src.entrySet()) {
				String fieldName = srcField.getKey();
				OpenApiField openApiField = new OpenApiField(fieldName, metaData);
				long id = getId();
				addInputField(inputEntries, parentId, id, level, openApiField);
				MetaDataSchema refMetaData = getRefMetaData(metaData, fieldName);
				// The child rows use the referenced schema of this field, the new row's id as
				// parent and one level deeper.
				addInputEntry(inputEntries, refMetaData, srcField.getValue(), id, level + 1);
			}
		}
	}

	public static void addInputField(DynamicObjectCollection inputEntries, long parentId, long id, int level, OpenApiField field) {
		DynamicObject inputEntry = inputEntries.addNew();
		inputEntry.set("id", id);
		inputEntry.set("paramname", field.name);
		inputEntry.set("bodyparamdes", field.title);
		Object example = field.example;
		// A "-" example is stored as is; anything else is JSON-encoded, so a string example abc is
		// stored with its quotes.
		inputEntry.set("example", "-".equals(example) ? "-" : JSON.toJSONString(example));
		inputEntry.set("paramtype", field.type);
		inputEntry.set("is_req_mul_value", field.isArray);
		inputEntry.set("must", field.required ? "1" : "0");
		inputEntry.set("pid", parentId);
		// body_level is stored as the string form of the level, while addOutputField stores
		// resp_level as the int.
		inputEntry.set("body_level", D.s(level));
	}

	private static MetaDataSchema getRefMetaData(MetaDataSchema metaData, String fieldName) {
		// Returns null when there is no parent schema or the field references no schema; the
		// lookup only searches schemas in the parent's group.
		if (metaData == null || metaData.getDataSchema(fieldName).isEmpty()) {
			return null;
		}
		String dataSchema = metaData.getDataSchema(fieldName);
		DynamicObject group = metaData.getConfig().getDynamicObject("group");
		long groupId = group.getLong("id");
		QFilter filter = new QFilter("number", "=", dataSchema).and("group", "=", groupId);
		MetaDataSchema meta = MetaDataSchema.getOneSchemaByFilter(filter);
		if (meta == null) {
			String number = group.getString("number");
			// A referenced number missing from the group fails the whole build, with the group
			// number and the missing number in the message.
			throw new IscBizException(
					String.format(
							ResManager.loadKDString("在编码为(%1$s)的数据源中没有找到编码为(%2$s)的集成对象，请确认：", "IscApiUtil_4",
									"isc-iscb-platform-core", new Object[0]),
							number, dataSchema) + "\r\n"
							+ ResManager.loadKDString("1、集成对象不存在，则全量同步该数据源的集成对象；", "IscApiUtil_5",
									"isc-iscb-platform-core", new Object[0])
							+ "\r\n" + ResManager.loadKDString("2、集成对象存在，则重新保存一下该集成对象。", "IscApiUtil_6",
									"isc-iscb-platform-core", new Object[0]));
		}
		return meta;
	}

	/**
	 * addParam2Input将集成方案内置参数添加为入参
	 */
	public static void addParam2Input(DynamicObjectCollection inputEntries, DynamicObjectCollection params) {
		// Each parameter becomes a top-level row: pid 0, level 1, with its name, label and data
		// type read from the params_* columns.
		for (DynamicObject param : params) {
			OpenApiField field = new OpenApiField(param, "params_name", "params_label", "params_data_type");
			addInputField(inputEntries, 0, getId(), 1, field);
		}
	}

	public static void addMeta2Output(DynamicObjectCollection outputEntries, MetaDataSchema metaData, Object tarFields) {
		// Output rows start at the top level with pid 0; there is no "data" wrapper row as on the
		// input side.
		addOutputEntry(outputEntries, metaData, tarFields, 0, 1);
	}

	private static void addOutputEntry(DynamicObjectCollection outputEntries, MetaDataSchema metaData, Object tarFields, long parentId, int level) {
		if (tarFields instanceof Map) {
			Map<String, Object> fields = (Map<String, Object>) tarFields;
			for (Map.Entry<String, Object> tarField : fields.entrySet()) {
				String fieldName = tarField.getKey();
				OpenApiField field = new OpenApiField(fieldName, metaData);
				long id = getId();
				addOutputField(outputEntries, parentId, id, level, field);
				MetaDataSchema refMetaData = getRefMetaData(metaData, fieldName);
				addOutputEntry(outputEntries, refMetaData, tarField.getValue(), id, level + 1);
			}
		}
	}

	public static void addOutputField(DynamicObjectCollection outputEntries, long parentId, long id, int level, OpenApiField field) {
		DynamicObject outputEntry = outputEntries.addNew();
		outputEntry.set("id", id);
		outputEntry.set("respparamname", field.name);
		outputEntry.set("respdes", field.title);
		outputEntry.set("respparamtype", field.type);
		Object example = field.example;
		outputEntry.set("respexample", "-".equals(example) ? "-" : JSON.toJSONString(example));
		outputEntry.set("is_resp_mul_value", field.isArray);
		outputEntry.set("pid", parentId);
		outputEntry.set("resp_level", level);
	}

	public static Map<String, Object> getInputFields(DynamicObject dataCopy) {
		// TreeMap sorts the top-level keys; nested maps built by addEntryProperty are HashMaps, so
		// their order is not sorted.
		Map<String, Object> inputs = new TreeMap<>();
		// 从映射快照获取对应数据源字段，其中key=字段编码，value=1
		DynamicObjectCollection mappingEntries = dataCopy.getDynamicObjectCollection("mapping_entries");
		for (DynamicObject mappingEntry : mappingEntries) {
			String src = D.s(mappingEntry.get("mapping_src_column"));
			if (src == null) {
				continue;
			}
			if (src.indexOf('.') < 0) {
				// putIfAbsent keeps a nested map already built under this name, so "entry.qty"
				// followed by "entry" leaves entry as a map.
				inputs.putIfAbsent(src, 1);
				continue;
			}
			String[] names = src.split("\\.");
			addEntryProperty(inputs, names);
		}
		return inputs;
	}

	/**
	 * Walks every segment but the last, creating or reusing a map for each, then marks the last as
	 * 1 unless it already holds a map. For example, path [entry, qty] turns a leaf entry=1 into
	 * {entry={qty=1}}, and a later [entry, price] adds price beside qty.
	 */
	public static void addEntryProperty(Map<String, Object> requires, String[] path) {
		Map<String, Object> entry = requires;
		for (int i = 0, j = path.length - 1; i < j; i++) {
			String name = path[i];
			Object tmp = entry.get(name);
			if (!(tmp instanceof Map)) {
				tmp = new HashMap<>();
				entry.put(name, tmp);
			}
			entry = (Map<String, Object>) tmp;
		}
		if (!(entry.get(path[path.length - 1]) instanceof Map)) {// 只是字段，非字段对象
			entry.put(path[path.length - 1], 1);
		}
	}

	public static Map<String, Object> getOutputFields(DynamicObject dataCopy) {
		Map<String, Object> outputs = new TreeMap<>();
		// 从映射快照获取对应数据源字段，其中key=字段编码，value=1
		DynamicObjectCollection mappingEntries = dataCopy.getDynamicObjectCollection("mapping_entries");
		for (DynamicObject obj : mappingEntries) {
			String tar = D.s(obj.get("mapping_tar_column"));
			String src = D.s(obj.get("mapping_src_column"));
			String fixedValue = D.s(obj.get("fixed_value"));
			// A row counts only with a target column and either a source column or a fixed value,
			// so fixed-value targets appear in the output.
			if (tar == null || (src == null && fixedValue == null)) {
				continue;
			}
			if (tar.indexOf('.') < 0) {
				outputs.put(tar, 1);
				continue;
			}
			String[] names = tar.split("\\.");
			addEntryProperty(outputs, names);
		}
		return outputs;
	}

	public static long getId() {
		return IDService.get().genLongId();
	}

	/**
	 * Version-2 APIs get status true with null errorCode and message; others get success true and
	 * errorCode "success".
	 */
	public static void setOutputByVersion(Map<String, Object> output, DynamicObject api) {
		if (ApiUtil.isVersion2Api(api)) {
			output.put("status", Boolean.TRUE);
			output.put("errorCode", null);
			output.put("message", null);
		} else {
			output.put("success", Boolean.TRUE);
			output.put("errorCode", "success");
		}
	}

	/**
	 * Only the failure flag is set here, status for version-2 APIs and success otherwise; the
	 * caller fills any other error fields.
	 */
	public static void setErrorByVersion(Map<String, Object> error, DynamicObject api) {
		if (ApiUtil.isVersion2Api(api)) {
			error.put("status", Boolean.FALSE);
		} else {
			error.put("success", Boolean.FALSE);
		}
	}

}
