/*
 * Builds a DataLoaderApplication for a node that writes a flow variable's data through an
 * integration object. parse requires data_schema to resolve to a MetaSchemaResource and resolves
 * the proxy user from either a variable expression or a fixed value. It also requires the target
 * variable to exist and prepares optional setters for the output ids and results. The actions list
 * becomes action numbers plus per-action parameter getters collected in a map, and the candidate
 * key list is handed to the application without conversion. Every validation failure stops parsing
 * with a localized exception that names the node.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.DataLoaderApplication;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class DataLoaderParser implements NodeParser, Const {

    /**
     * Item key of the candidate key list. Its value must be a List, or parsing fails.
     */
    private static final String CANDIDATE_KEYS = "candidateKeys";

	/**
	 * Item key of the action entries. Its value must be a List, or parsing fails.
	 */
	private static final String ENTRIES_ACTIONS = "actions";
	
	/**
	 * Item key of the batch size, read with D.i. A value above 1 forbids a proxy user that
	 * references a target field.
	 */
	public static final String BATCH_SIZE = "batch_size";
    
    @SuppressWarnings("unchecked")
    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        FlowBuilder flowBuilder = node.getFlowBuilder();
        String title = node.getTitle();
        
        // The raw value is checked before D.s is applied, so only a missing key triggers this
        // error.
        if(item.get("data_schema") == null) {
        	throw new KDBizException(String.format(ResManager.loadKDString("节点［%s］中的集成对象为必填项。", "DataLoaderParser_11", "isc-iscb-platform-core", new Object[0]), title));
        }
        
        String schemaId = D.s(item.get("data_schema"));
        Resource dataSchema = ServiceFlowParser.getResource(flowBuilder, schemaId, node.getTitle());
        
        if(!(dataSchema instanceof MetaSchemaResource)) {
        	throw new IscBizException(String.format(ResManager.loadKDString("节点［%s］中集成对象字段资源类型不正确，应为集成对象!", "DataLoaderParser_12", "isc-iscb-platform-core", new Object[0]), title));
        }
        
        DynamicObject schema = dataSchema.getDynamicObject();
        String proxyUserVar = D.s(item.get("proxy_user_var"));
        String proxyUserCom = D.s(item.get("proxy_user"));
        int batchSize = D.i(item.get(BATCH_SIZE));
        Object proxyUser;
        // At most one of proxy_user_var and proxy_user may be set. With the variable, proxyUser
        // becomes an expression getter; otherwise it is the fixed text, or null when neither is
        // set.
        if (proxyUserVar != null) {
            if (proxyUserCom != null) {
                throw new IscBizException(String.format(ResManager.loadKDString("节点［%s］中 “代理用户” 及 “代理用户变量” 只允许选填一项。", "DataLoaderParser_13", "isc-iscb-platform-core", new Object[0]), title));
            }
            proxyUser = ServiceFlowParser.parseExprGetter(flowBuilder, proxyUserVar);
        } else {
            // A proxy user taken from a target field (#{...}) cannot be combined with batching
            if (batchSize > 1 && proxyUserCom != null && proxyUserCom.startsWith("#{") && proxyUserCom.endsWith("}")) {
                // For example, batch_size 10 with proxy_user "#{x}" fails here, while batch_size 1
                // or a plain user value passes.
                throw new IscBizException(String.format(ResManager.loadKDString("节点［%s］中所设置的“代理用户”引用为目标单据字段值，该场景下不支持目标数据分批。", "DataLoaderParser_14", "isc-iscb-platform-core", new Object[0]), title));
            }
            proxyUser = proxyUserCom;
        }
        
        String tarVar = D.s(item.get("tar_var"));
        // The target variable is looked up on the flow builder, while the output variables are
        // looked up on the node.
        VariableBuilder variable = flowBuilder.getVariable(tarVar);
        
        if(variable == null) {
        	throw new IscBizException(String.format(ResManager.loadKDString("节点［%1$s］中流程变量：%2$s不存在！", "DataLoaderParser_15", "isc-iscb-platform-core", new Object[0]), title, tarVar));
        }
        String outPutId = D.s(item.get("tar_ids_output_var"));
        Pair<ExprSetter, Boolean> tarOutputIds = getVariableSetter(node, outPutId);
        
        String outPutResults = D.s(item.get("tar_results_output_var"));
        Pair<ExprSetter, Boolean> tarOutputResults = getVariableSetter(node, outPutResults);
        
		// Filled by buildActions with one getter for each action that has parameter text, keyed by
		// action number.
		Map<String, Object> operation_params = new HashMap<>(1);
		// Actions are checked before candidate keys, so when both are invalid only the actions
		// error is reported.
		if(item.get(ENTRIES_ACTIONS) instanceof List) {
	        List<String> actions = buildActions(node, item, operation_params);
	        if(item.get(CANDIDATE_KEYS) instanceof List) {
	        	List<Map<String, Object>> candidateKeys = (List<Map<String, Object>>) item.get(CANDIDATE_KEYS);
	        	
	        	Application app = new DataLoaderApplication(schema, tarVar, actions, operation_params, candidateKeys, proxyUser, tarOutputIds, batchSize, tarOutputResults);
	        	node.biz(app);
	        } else {
	        	throw new IscBizException(String.format(ResManager.loadKDString("节点［%1$s］中候选键列表：%2$s不合法", "DataLoaderParser_17", "isc-iscb-platform-core", new Object[0]), title, item.get("candidateKeys")));
	        }
	    } else {
        	throw new IscBizException(String.format(ResManager.loadKDString("节点［%1$s］中操作列表：%2$s不合法", "DataLoaderParser_16", "isc-iscb-platform-core", new Object[0]), title, item.get(ENTRIES_ACTIONS)));
        }
    }

	@SuppressWarnings("unchecked")
	private List<String> buildActions(NodeBuilder node, Map<String, Object> item, Map<String, Object> target_operation_params) {
		List<Map<String, Object>> actions = (List<Map<String, Object>>) item.get(ENTRIES_ACTIONS);
        List<String> actionsList = new ArrayList<>(actions.size());
        for (Map<String, Object> action : actions) {
			String actionNumber = D.s(action.get("tar_action_number"));
			// Entries without tar_action_number are skipped entirely, together with any parameters
			// they carry.
			if(actionNumber == null) {
				continue;
			}
			actionsList.add(actionNumber);
			String operation_str = D.s(action.get("tar_action_params"));
			if(!StringUtil.isEmpty(operation_str)) {
				// A repeated action number appears twice in the list, but its map entry keeps only
				// the last parameters.
				target_operation_params.put(actionNumber, ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), operation_str));
			}
		}
        // When no entry yields a number, including an empty list, the result is a single default
        // save action.
        if(actionsList.isEmpty()) {
        	actionsList.add(TableAction._SAVE.name());
        }
        return actionsList;
	}
    
    /**
     * Returns (null, false) for null text. Otherwise the root name before the first dot must exist
     * on the node, a CollectionDataType marks the pair as an array, and the error message quotes
     * the full text.
     */
    private Pair<ExprSetter, Boolean> getVariableSetter(NodeBuilder node, String varText) {
        ExprSetter setter = null;
        Boolean isArray = Boolean.FALSE;
        if(varText != null) {
            int index = varText.indexOf('.');
            String var = index > 0 ? varText.substring(0, index) : varText;
            VariableBuilder builder = node.getVariable(var);
            if (builder == null) {
                throw new IscBizException(String.format(ResManager.loadKDString("节点［%1$s］中流程变量：%2$s不存在!", "DataLoaderParser_18", "isc-iscb-platform-core", new Object[0]), node.getTitle(), varText));
            }
            DataType dataType = builder.getDataType();
            isArray = dataType instanceof CollectionDataType;
            if (builder.getDataType() instanceof CollectionDataType) {
                isArray = Boolean.TRUE;
            }
            // The full dotted text, not just the root name, is passed to the expression parser.
            setter = ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), varText);
        }
        return new Pair<>(setter, isArray);
    }
}
