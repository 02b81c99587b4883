/*
 * Validates a data-retrieval node's settings and turns them into a runtime application attached to
 * the node. parse requires a data schema and an assignment variable, resolves the schema through
 * the flow's declared resources, and insists that it is a meta schema whose id matches the id
 * stored on the node. Filter and parameter rows are rewritten in place by initValue, so each one
 * carries an expression getter under its value key. The rewritten lists, the retriever and sort
 * entries, and the variable's array flag are then handed to a DataRetrieverApplication, which is
 * registered as the node's business logic.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataRetrieverApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

public class DataRetrieverParser implements NodeParser, Const {
	
	/**
	 * Keys under which the node's settings map holds the target variable and its entry lists.
	 */
	private static final String ASSIGNMENT_VAR = "assignment_var";
	private static final String RETRIEVER_ENTRIES = "retriever_entries";
	private static final String FILTER_ENTRIES = "filter_entries";
	private static final String SORT_ENTRIES = "sort_entries";
	private static final String PARAM_ENTRIES = "param_entries";

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		FlowBuilder flowBuilder = node.getFlowBuilder();
		String title = D.s(item.get("title"));
		
		// Both required settings are checked before any cast, so a missing one surfaces as a
		// business error naming the node rather than a null dereference further down.
		if (item.get("data_schema") == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("数据获取节点［%s］的集成对象为必填项。","DataRetrieverParser_10",
					"isc-iscb-platform-core", new Object[0]), title));
		}
		if (item.get(ASSIGNMENT_VAR) == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("数据获取节点［%s］的赋值变量为必填项。","DataRetrieverParser_11",
					"isc-iscb-platform-core", new Object[0]), title));
		}
		
		Map<String, Object> dataSchema =  (Map<String, Object>) item.get("data_schema");
		
		// The resource is looked up by the variable name held in the node's schema reference, not
		// by its id.
		Resource dataSchemaRes = ServiceFlowParser.getResource(flowBuilder, D.s(dataSchema.get("var")), node.getTitle());
		if (!(dataSchemaRes instanceof MetaSchemaResource)) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］资源类别不正确，应为集成对象!", "DataRetrieverParser_12", "isc-iscb-platform-core",
					new Object[] {}), title));
		}
		DynamicObject metaSchema = dataSchemaRes.getDynamicObject();
		if (metaSchema == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］集成对象不存在!", "DataRetrieverParser_13", "isc-iscb-platform-core",
					new Object[] {}), title));
		}
		// Comparing ids catches a node still pointing at an older schema after the flow's resource
		// was changed; e.g. node id 101 against resource id 202 throws, and the message lists both
		// names and ids.
		long resMetaId = D.l(metaSchema.get("id"));
		long nodeMetaId = D.l(dataSchema.get("id"));
		if (resMetaId != nodeMetaId) {
			throw new IllegalArgumentException(
					String.format(ResManager.loadKDString("请检查［%s］节点的设置，是否流程属性更改了资源但此节点未相应调整。", "DataRetrieverParser_14",
							"isc-iscb-platform-core", new Object[] {}), title)
							+ String.format(ResManager.loadKDString("节点当前引用的资源是[%1$s（%2$s）]，而流程引入的资源是[%3$s（%4$s）]", "DataRetrieverParser_15",
									"isc-iscb-platform-core", new Object[] {}), dataSchema.get("name"), dataSchema.get("id"),
									metaSchema.get("name"), metaSchema.get("id")));
		}
		
		
		Map<String, Object> assignment = (Map<String, Object>) item.get(ASSIGNMENT_VAR);
		// The variable is resolved through the node, and its declared type later decides, via
		// isArray, whether the application produces a list.
		VariableBuilder assignmentVar = node.getVariable(D.s(assignment.get("var")));
		
		
		if (assignmentVar == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］赋值变量不能为空!", "DataRetrieverParser_17", "isc-iscb-platform-core",
					new Object[] {}), title));
		}
		
		List<Map<String, Object>> filterList = (List<Map<String, Object>>) item.get(FILTER_ENTRIES);
		// Null or empty lists are skipped here, but the same list, possibly null, is still passed
		// to the application.
		if (!CollectionUtils.isEmpty(filterList)) {
			for (Map<String, Object> map : filterList) {
				initValue("filter_value_fixed", "filter_value", "filter_value", map, flowBuilder);
			}
		}
		
		List<Map<String, Object>> paramList = (List<Map<String, Object>>) item.get(PARAM_ENTRIES);
		if(!CollectionUtils.isEmpty(paramList)) {
			for (Map<String, Object> map : paramList) {
				initValue("param_value_fixed", "param_value", "param_value", map, flowBuilder);
			}
		}
		
		boolean resultIsMap = D.x(item.get("resultismap"));
		DataRetrieverApplication application = new DataRetrieverApplication(metaSchema, D.s(assignment.get("var")),
				(List<Map<String, Object>>) item.get(RETRIEVER_ENTRIES), filterList,
				(List<Map<String, Object>>) item.get(SORT_ENTRIES), paramList,
				assignmentVar.isArray(), resultIsMap);
		
		// Registering the application is the last step, so a node that fails any check above never
		// gets business logic attached.
		node.biz(application);
	}
	
    // A fixed value is used as is; otherwise the value is parsed as an expression.
    public static void initValue(String fixedName, String name, String key, Map<String, Object> map, FlowBuilder flowBuilder) {
        Object filterValue = map.get(fixedName);
        // Both callers pass the same string for name and key, so the raw expression text in the
        // map is replaced in place by the compiled getter that is then handed to the application.
        if (D.s(filterValue) == null) {
            map.put(key, ServiceFlowParser.parseExprGetter(flowBuilder, D.s(map.get(name))));
        } else {
            map.put(key, new ExprGetter(filterValue, null));
        }
    }

}
