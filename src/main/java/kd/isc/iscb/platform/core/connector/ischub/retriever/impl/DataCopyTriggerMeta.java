/*
 * Describes a data-copy trigger's events and properties for the base retriever, which passes the
 * trigger's root record to getEvents and getProperties. The two events report success or failure
 * of a single row. The properties list the fields of an execution result. Source and target data
 * are typed against the schemas of the data copy named by the root's data_copy_id.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.retriever.IscMetaRetriever;

public class DataCopyTriggerMeta extends IscMetaRetriever {

	public DataCopyTriggerMeta(ResourceType rt) {
		super(rt);
	}

	@Override
	protected List<Map<String, Object>> getEvents(DynamicObject root) {
		// Both events use the update kind and take indexes 1 and 2 from the pre-incremented
		// counter, so inserting an event shifts the indexes of those after it.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(4);
		int i = 0;

		addEvent(list, ++i, "OnRowSuccess", "update",
				ResManager.loadKDString("单据执行成功", "DataCopyTriggerMeta_0", "isc-iscb-platform-core", new Object[0]),
				ResManager.loadKDString("事件源执行日志成功时，返回单条数据执行信息。", "DataCopyTriggerMeta_1", "isc-iscb-platform-core", new Object[0]));

		addEvent(list, ++i, "OnRowFailed", "update",
				ResManager.loadKDString("单据执行失败", "DataCopyTriggerMeta_2", "isc-iscb-platform-core", new Object[0]),
				ResManager.loadKDString("事件源执行日志失败，返回单条数据执行信息。", "DataCopyTriggerMeta_3", "isc-iscb-platform-core", new Object[0]));


		return list;
	}

	@Override
	protected List<Map<String, Object>> getProperties(DynamicObject root) {
		List<Map<String, Object>> props = new ArrayList<Map<String, Object>>(16);
		int i = 0;
		// Indexes run from 1 to 9 in call order: id is 1, the trigger and schema struct fields are
		// 4 and 5, and $error_tag is 9.
		addProperty(props, ++i, "id", ResManager.loadKDString("执行结果ID", "DataCopyTriggerMeta_4", "isc-iscb-platform-core", new Object[0]), "long", null);
		addProperty(props, ++i, "number", ResManager.loadKDString("执行结果编码", "DataCopyTriggerMeta_5", "isc-iscb-platform-core", new Object[0]), "string", null);
		addProperty(props, ++i, "name", ResManager.loadKDString("执行结果名称", "DataCopyTriggerMeta_6", "isc-iscb-platform-core", new Object[0]), "ml_string", null);
		addStructProperty(props, ++i, "trigger", ResManager.loadKDString("启动方案", "DataCopyTriggerMeta_7", "isc-iscb-platform-core", new Object[0]));
		addStructProperty(props, ++i, "schema", ResManager.loadKDString("集成方案", "DataCopyTriggerMeta_8", "isc-iscb-platform-core", new Object[0]));
		// The linked data copy record supplies the schema ids for src_data and tar_data, so root
		// must carry data_copy_id; each call performs this one lookup.
		DynamicObject dataCopySchema = BusinessDataServiceHelper.loadSingle(root.get("data_copy_id"), "isc_data_copy");
		// Typed meta with the data copy's source schema id as its reference; its remark says it
		// only holds a value for document execution operations.
		addProperty(props, ++i, "src_data", ResManager.loadKDString("源单数据", "DataCopyTriggerMeta_9", "isc-iscb-platform-core", new Object[0]),
				"meta", dataCopySchema.getString("source_schema_id"),ResManager.loadKDString("单据执行类操作才有值", "DataCopyTriggerMeta_10", "isc-iscb-platform-core", new Object[0]));
		// Same shape as src_data, but referencing the target schema id and reusing the same remark
		// key.
		addProperty(props, ++i, "tar_data", ResManager.loadKDString("目标单数据", "DataCopyTriggerMeta_11", "isc-iscb-platform-core", new Object[0]),
				"meta", dataCopySchema.getString("target_schema_id"),ResManager.loadKDString("单据执行类操作才有值", "DataCopyTriggerMeta_10", "isc-iscb-platform-core", new Object[0]));

		// The two error fields come last as plain strings.
		addProperty(props, ++i, "$error", ResManager.loadKDString("错误内容摘要", "DataCopyTriggerMeta_12", "isc-iscb-platform-core", new Object[0]), "string", null);
		addProperty(props, ++i, "$error_tag", ResManager.loadKDString("错误堆栈", "DataCopyTriggerMeta_13", "isc-iscb-platform-core", new Object[0]), "string", null);
		return props;
	}
}
