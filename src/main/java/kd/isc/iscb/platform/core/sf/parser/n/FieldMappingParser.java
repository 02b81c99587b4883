/*
 * Turns a field-mapping node definition into a runtime application. parse reads the source and
 * target variable names from the node item and has createSchema build an unsaved isc_data_copy
 * object holding the mapping rows and both integration-object ids. It then checks that both
 * variables are visible from the node, and only after that wraps the schema, names, title, the
 * target variable's array flag and the is_safe_mode value in a FieldMappingApplication registered
 * through node.biz. Every failed check throws before node.biz is reached.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.DataTypeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.FieldMappingApplication;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.StringUtil;

public class FieldMappingParser implements NodeParser, Const {

	/**
	 * Key shared by the incoming mapping rows and the schema entry rows; on input it holds a
	 * resource alias, on output the resolved rule object.
	 */
	private static final String FIELD_VALUE_CONVER_RULE = "value_conver_rule";

	/**
	 * Used both to read the mapping row list from the node item and to address the entry
	 * collection of the isc_data_copy object.
	 */
	private static final String MAPPING_ENTRIES = "mapping_entries";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Map<String, Object> src = (Map<String, Object>) item.get("source_schema"); //源对象
		Map<String, Object> tar = (Map<String, Object>) item.get("target_schema"); //目标对象
		// Both schema maps are required; only their var key is used, as the variable name.
		if (src == null || tar == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点［%s］源对象或目标对象变量为必填项。", "FieldMappingParser_14", "isc-iscb-platform-core", new Object[0]), node.getTitle()));
		}
		String srcName = D.s(src.get("var"));
		String tarName = D.s(tar.get("var"));
		String title = D.s(item.get("title"));
		// May be null or empty, in which case the schema gets no entry rows but is still built.
		List<Map<String, Object>> array = (List<Map<String, Object>>) item.get(MAPPING_ENTRIES);
		
		// The schema is built before the node-level variable check, so flow-level lookup and
		// category failures in createSchema surface first, with their own messages.
		DynamicObject schema = createSchema(node, srcName, tarName, array);
		
		//判断A_V_S、A_V_T是否存在
		checkVariables(node, srcName, tarName, title);
		
		// getVariable(tarName) cannot be null here because checkVariables has just thrown
		// otherwise; its array flag is passed on as the target's.
		Application app = new FieldMappingApplication(schema, srcName, tarName, title, node.getVariable(tarName).isArray(), D.x(item.get("is_safe_mode")));
		node.biz(app);
	}

	
	/**
	 * Looks both names up through the node rather than the flow; when both are missing the message
	 * names only the source variable, since the ternary checks srcVariable first.
	 */
	private void checkVariables(NodeBuilder node, String srcVarName, String tarVarName, String title) {
		
		//判定A_V_S、A_V_T是否存在
		VariableBuilder srcVariable = node.getVariable(srcVarName);
		VariableBuilder tarVariable = node.getVariable(tarVarName);
		if (Objects.isNull(srcVariable) || Objects.isNull(tarVariable)) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点 (%1$s) ,来源数据变量(%2$s)不存在", "FieldMappingParser_15", "isc-iscb-platform-core", new Object[0]), title, (Objects.isNull(srcVariable)?srcVarName:tarVarName)));
		}
		
	}

	/**
	 * Builds the in-memory mapping schema without saving it. Each variable must exist at flow
	 * level, be of category ISC_METADATA_SCHEMA and carry a positive integration-object id in its
	 * type entry, otherwise Assert throws with the node title and variable name.
	 */
	private DynamicObject createSchema(NodeBuilder node, String srcName, String tarName, List<Map<String, Object>> array) {
		FlowBuilder flow = node.getFlowBuilder();
		
		VariableBuilder srcVar = flow.getVariable(srcName);
		Assert.notNull(srcVar, String.format(ResManager.loadKDString("节点［%1$s］源对象变量（%2$s）不存在", "FieldMappingParser_16", "isc-iscb-platform-core", new Object[0]), node.getTitle(), srcName));
		VariableBuilder tarVar = flow.getVariable(tarName);
		Assert.notNull(tarVar, String.format(ResManager.loadKDString("节点［%1$s］目标对象变量（%2$s）不存在", "FieldMappingParser_17", "isc-iscb-platform-core", new Object[0]), node.getTitle(), tarName));
		
		Map<String, Object> srcVarDef = ServiceFlowParser.getDefine(srcVar);
		boolean srcVarIsMeta = DataTypeCategory.ISC_METADATA_SCHEMA.name().equals(srcVarDef.get("category"));
		Assert.isTrue(srcVarIsMeta, String.format(ResManager.loadKDString("节点［%1$s］源对象变量（%2$s）的类别不是集成对象！", "FieldMappingParser_18", "isc-iscb-platform-core", new Object[0]), node.getTitle(), srcName));
		long srcId = D.l(srcVarDef.get("type"));
		// A type id of zero or below fails here, so srcId is positive past this point; the same
		// holds for tarId below.
		Assert.isTrue(srcId > 0, String.format(ResManager.loadKDString("节点［%1$s］源对象变量（%2$s）在流程属性中的集成对象未指定！", "FieldMappingParser_19", "isc-iscb-platform-core", new Object[0]), node.getTitle(), srcName));

		Map<String, Object> tarVarDef = ServiceFlowParser.getDefine(tarVar);
		boolean tarVarIsMeta = DataTypeCategory.ISC_METADATA_SCHEMA.name().equals(tarVarDef.get("category"));
		Assert.isTrue(tarVarIsMeta, String.format(ResManager.loadKDString("节点［%1$s］目标对象变量（%2$s）的类别不是集成对象！", "FieldMappingParser_20", "isc-iscb-platform-core", new Object[0]), node.getTitle(), tarName));
		long tarId = D.l(tarVarDef.get("type"));
		Assert.isTrue(tarId > 0, String.format(ResManager.loadKDString("节点［%1$s］目标对象变量（%2$s）在流程属性中的集成对象未指定！", "FieldMappingParser_21", "isc-iscb-platform-core", new Object[0]), node.getTitle(), tarName));
		
		// The cached schema rows supply group_id, stored below as the data source and data target
		// ids.
		DynamicObject isc_metadata_schema = MetaDataSchema.get(srcId);
		DynamicObject tar_metadata_schema = MetaDataSchema.get(tarId);
		DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		DynamicObjectCollection mappingEntries = dc.getDynamicObjectCollection(MAPPING_ENTRIES);
		if (!CollectionUtils.isEmpty(array)) {
			for (Map<String, Object> map : array) {
				// One entry per incoming row, in list order; the listed columns are copied as
				// given, without checks.
				DynamicObject entry = mappingEntries.addNew();
				entry.set("mapping_tar_column", map.get("mapping_tar_column"));
				entry.set("tar_desc", map.get("tar_desc"));
				entry.set("candidate_key", map.get("candidate_key"));
				entry.set("fixed_value", map.get("fixed_value"));
				entry.set("mapping_src_column", map.get("mapping_src_column"));
				entry.set("src_desc", map.get("src_desc"));
				entry.set("aggr_fn", map.get("aggr_fn"));
				String value_conver_rule = D.s(map.get(FIELD_VALUE_CONVER_RULE));
				// A non-empty alias must resolve to a flow resource whose category entity type is
				// isc_value_conver_rule; the entry then stores that resource's DynamicObject, not
				// the alias.
				if (!StringUtil.isEmpty(value_conver_rule)) {
					Resource rule = ServiceFlowParser.getResource(node.getFlowBuilder(), value_conver_rule, node.getTitle());
					Assert.notNull(rule, String.format(ResManager.loadKDString("节点［%1$s］的值转换规则（%2$s）不存在", "FieldMappingParser_22", "isc-iscb-platform-core", new Object[0]), node.getTitle(), value_conver_rule));
					boolean equals = "isc_value_conver_rule".equals(rule.getCategory().getEntityType());
					Assert.isTrue(equals, String.format(ResManager.loadKDString("节点［%1$s］的别名为（%2$s）不是值转换规则类型！", "FieldMappingParser_23", "isc-iscb-platform-core", new Object[0]), node.getTitle(), value_conver_rule));
					entry.set(FIELD_VALUE_CONVER_RULE, rule.getDynamicObject());
				} else {
					// Rows with no alias get an explicit null rule.
					entry.set(FIELD_VALUE_CONVER_RULE, null);
				}
			}
		}
		dc.set("source_schema_id", srcId);
		dc.set("target_schema_id", tarId);
		dc.set("data_source_id", isc_metadata_schema.getLong("group_id"));
		dc.set("data_target_id", tar_metadata_schema.getLong("group_id"));
		// Status, enable and mode are fixed constants, not read from the node item.
		dc.set("status", "C");
		dc.set("enable", "1");
		dc.set("mode", "ResumeOnError");
		// For srcName order and tarName bill the number becomes
		// field_mapping_order-bill_tmp_schema.
		dc.set("number", "field_mapping_" + srcName + "-" + tarName + "_tmp_schema");
		dc.set("name", ResManager.loadKDString("服务流程字段映射节点产生的临时方案", "FieldMappingParser_13", "isc-iscb-platform-core", new Object[0]));
		// Writes back the same collection instance the entries were added to.
		dc.set(MAPPING_ENTRIES, mappingEntries);
		return dc;
	}

}
