/*
 * Describes a service flow process instance to the integration hub. It offers three update events,
 * for end, failure and cancellation, plus the instance's standard fields and, when the flow
 * defines variables, a $params struct. appendMetaInfo returns the state enum and an entity whose
 * name is Hash.mur32 of the root's primary key, the same value $params uses as its schema
 * reference. That entity's properties are built from the variables entries, with setDataType
 * choosing each type.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.retriever.IscMetaRetriever;
import kd.isc.iscb.platform.core.connector.self.EnumInfo;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class ServiceFlowMeta extends IscMetaRetriever {
	/**
	 * Category value that marks a variable as a simple type; setDataType compares against the same
	 * literal.
	 */
	private static final String ISC_TYPE_SIMPLE_VALUE = "isc_type_simple_value";
	private static final String ISC_SF_PROC_INST_STATE = "isc_sf_proc_inst.state";

	public ServiceFlowMeta(ResourceType rt) {
		super(rt);
	}

	protected List<Map<String, Object>> getEvents(DynamicObject dlRoot) {
		List<Map<String, Object>> list = new ArrayList();
		int i = 0;
		// Each event uses the update kind, and the counter gives them indexes 1 to 3.
		addEvent(list, ++i, "end", "update",
				ResManager.loadKDString("结束", "ServiceFlowMeta_0", "isc-iscb-platform-core", new Object[0]), null);
		addEvent(list, ++i, "fail", "update",
				ResManager.loadKDString("失败", "ServiceFlowMeta_1", "isc-iscb-platform-core", new Object[0]), null);
		addEvent(list, ++i, "cancel", "update",
				ResManager.loadKDString("撤销", "ServiceFlowMeta_2", "isc-iscb-platform-core", new Object[0]), null);
		return list;
	}

	protected List<Map<String, Object>> getProperties(DynamicObject root) {
		// Indexes follow call order, so the optional $params shifts everything after it: with
		// variables, flow is 5 and $error_tag 13; without them, flow is 4 and $error_tag 12.
		List<Map<String, Object>> props = new ArrayList(20);
		int i = 0;
		addProperty(props, ++i, "id",
				ResManager.loadKDString("流程实例ID", "ServiceFlowMeta_3", "isc-iscb-platform-core", new Object[0]), "long",
				null);
		addProperty(props, ++i, "number",
				ResManager.loadKDString("流程实例编码", "ServiceFlowMeta_4", "isc-iscb-platform-core", new Object[0]),
				"string", null);
		addProperty(props, ++i, "name",
				ResManager.loadKDString("流程实例名称", "ServiceFlowMeta_5", "isc-iscb-platform-core", new Object[0]),
				"ml_string", null);

		DynamicObjectCollection variables = root.getDynamicObjectCollection("variables");
		// An instance with no variables gets no $params property, though appendMetaInfo still
		// describes the variables entity.
		if (variables.size() > 0) {
			addProperty(props, ++i, "$params",
					ResManager.loadKDString("流程变量", "ServiceFlowMeta_6", "isc-iscb-platform-core", new Object[0]),
					MetaType.STRUCT.name(), Hash.mur32(new Object[] { root.getPkValue() }),
					ResManager.loadKDString("流程变量", "ServiceFlowMeta_6", "isc-iscb-platform-core", new Object[0]));
		}

		addStructProperty(props, ++i, "flow",
				ResManager.loadKDString("流程定义", "ServiceFlowMeta_7", "isc-iscb-platform-core", new Object[0]));
		addStructProperty(props, ++i, "flow_r",
				ResManager.loadKDString("已发布的流程定义", "ServiceFlowMeta_8", "isc-iscb-platform-core", new Object[0]));

		addStructProperty(props, ++i, "creator",
				ResManager.loadKDString("发起人", "ServiceFlowMeta_9", "isc-iscb-platform-core", new Object[0]));
		addStructProperty(props, ++i, "modifier",
				ResManager.loadKDString("修改人", "ServiceFlowMeta_10", "isc-iscb-platform-core", new Object[0]));

		// State is an enum referenced by Hash.mur32 of the same key that appendMetaInfo passes to
		// EnumInfo.get.
		addProperty(props, ++i, "state",
				ResManager.loadKDString("状态", "ServiceFlowMeta_11", "isc-iscb-platform-core", new Object[0]),
				MetaType.ENUM.name(), Hash.mur32(new Object[] { "isc_sf_proc_inst.state" }));

		addTimeProperty(props, ++i, "created_time",
				ResManager.loadKDString("发起时间", "ServiceFlowMeta_12", "isc-iscb-platform-core", new Object[0]));
		addTimeProperty(props, ++i, "modified_time",
				ResManager.loadKDString("修改时间", "ServiceFlowMeta_13", "isc-iscb-platform-core", new Object[0]));

		addProperty(props, ++i, "$error",
				ResManager.loadKDString("错误内容摘要", "ServiceFlowMeta_14", "isc-iscb-platform-core", new Object[0]),
				"string", null,
				ResManager.loadKDString("流程失败时该属性才有值", "ServiceFlowMeta_15", "isc-iscb-platform-core",
						new Object[0]));
		addProperty(props, ++i, "$error_tag",
				ResManager.loadKDString("错误堆栈", "ServiceFlowMeta_16", "isc-iscb-platform-core", new Object[0]),
				"string", null,
				ResManager.loadKDString("流程失败时该属性才有值", "ServiceFlowMeta_15", "isc-iscb-platform-core",
						new Object[0]));
		return props;
	}

	protected List<Map<String, Object>> appendMetaInfo(DynamicObject root) {
		List<Map<String, Object>> list = new ArrayList(2);
		// getParamsMap is called whatever the variable count; with no variables its properties
		// list is empty.
		list.add(EnumInfo.get("isc_sf_proc_inst.state"));

		list.add(getParamsMap(root));
		return list;
	}

	private Map<String, Object> getParamsMap(DynamicObject root) {
		Map<String, Object> struct = new LinkedHashMap();

		// full_name and name both carry the primary-key hash, which ties this entity to the
		// $params property.
		struct.put("full_name", Hash.mur32(new Object[] { root.getPkValue() }));

		struct.put("name", Hash.mur32(new Object[] { root.getPkValue() }));

		struct.put("type", MetaType.ENTITY.name());
		struct.put("title",
				String.format(ResManager.loadKDString("%s.流程变量", "ServiceFlowMeta_19", "isc-iscb-platform-core",
						new Object[0]), new Object[] { root.getString("name") }));
		// For name Order and number SF01, the remark reads Order(SF01).
		struct.put("remark", root.getString("name") + '(' + root.getString("number") + ')');
		DynamicObjectCollection variables = root.getDynamicObjectCollection("variables");
		List<Map<String, Object>> props = new ArrayList(variables.size());
		addVariable(root, props);
		struct.put("properties", props);
		return struct;
	}

	private void addVariable(DynamicObject root, List<Map<String, Object>> list) {
		DynamicObjectCollection variables = root.getDynamicObjectCollection("variables");
		int i = 0;
		for (DynamicObject variable : variables) {
			Map<String, Object> prop = new LinkedHashMap(8);
			String varName = D.s(variable.get("var_name"));
			prop.put("name", varName);
			String varDesc = D.s(variable.get("var_desc"));
			// When D.s returns null for var_desc, the variable name serves as the label.
			prop.put("label", varDesc != null ? varDesc : varName);
			prop.put("is_primary_key", Boolean.valueOf(false));
			prop.put("is_nullable", Boolean.valueOf(true));

			DynamicObject varType = variable.getDynamicObject("var_type");
			setDataType(variable, prop, varType);

			prop.put("remark", "");
			// Indexes count from 1 in the order of the variables collection.
			prop.put("index", Integer.valueOf(++i));
			list.add(prop);
		}
	}

	/**
	 * Simple-value variables use the type record's number as their data type, wrapped as list<...>
	 * for arrays, so number string with is_array gives list<string>. Any other category becomes
	 * meta or list<meta> and points to its schema through var_type_id.
	 */
	private void setDataType(DynamicObject variable, Map<String, Object> prop, DynamicObject varType) {
		if ("isc_type_simple_value".equals(variable.getString("var_category"))) {

			prop.put("data_type", variable.getBoolean("is_array") ? "list<" + varType.get("number") + ">"
					: varType.get("number"));
		} else {
			// varType is not read on this branch; the schema id comes straight from var_type_id.
			prop.put("data_type", variable.getBoolean("is_array") ? "list<meta>" : "meta");
			prop.put("data_schema", Long.valueOf(variable.getLong("var_type_id")));
		}
	}
}
