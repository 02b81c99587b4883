/*
 * Builds a value-conversion node from its entry rows. Each row maps a source variable to a target
 * variable through a named conversion rule resource. For each row the root variables are checked,
 * and then a getter expression, a setter expression and the resolved rule are stored in a
 * three-key map. The list of maps, in row order, is handed to ValueConversionApplication.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.ValueConversionRuleResource;
import kd.isc.iscb.platform.core.sf.runtime.n.ValueConversionApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

public class ValueConversionParser  implements NodeParser, Const {
	@SuppressWarnings("unchecked")
	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		String title = node.getTitle();
		List<Map<String,Object>> entryentitys = (List<Map<String,Object>>)item.get("entryentity");
		// A null or empty mapping list stops parsing. The message shows the node title and the
		// list as it was found.
		if(ObjectUtils.isEmpty(entryentitys)){
			throw new KDBizException(String.format(ResManager.loadKDString("节点 (%1$s) ,字段映射配置数据是：%2$s",  "ValueConversionParser_9", "isc-iscb-platform-core",new Object[0]),title,entryentitys));
		}
		List<Map<String,Object>>paramsList = new ArrayList<>(entryentitys.size());
		for(Map<String,Object> m:entryentitys){
			String srcVarName = D.s(m.get("src_var"));
			String tarVarName = D.s(m.get("tar_var"));
			// Variables are validated before any expression is parsed, so a missing variable is
			// reported with the node title instead of surfacing from expression parsing.
			checkVariables(node, srcVarName, tarVarName,title);
			String value_conver_rule = D.s(m.get("value_conver_rule"));
			Map<String,Object>paramMap = new HashMap<>(3);
			FlowBuilder flowBuilder = node.getFlowBuilder();
			paramMap.put("src_var",ServiceFlowParser.parseExprGetter(flowBuilder, srcVarName));
			paramMap.put("tar_var",ServiceFlowParser.parseExprSetter(flowBuilder, tarVarName));
			// The rule name is resolved now, so an unknown or wrongly typed resource fails at
			// parse time, not while the flow runs.
			paramMap.put("value_conver_rule",getResource(flowBuilder, value_conver_rule,title));
			paramsList.add(paramMap);
		}
		ValueConversionApplication app = new ValueConversionApplication(paramsList);
		node.biz(app);
	}
	/**
	 * Only the root segment of each path is looked up on the node. A missing source is reported
	 * before a missing target.
	 */
	private void checkVariables(NodeBuilder node,String srcVarName, String tarVarName,Object title) {
		String src_var = getVarName(srcVarName);
		String tar_var = getVarName(tarVarName);
		VariableBuilder srcvariable = node.getVariable(src_var);
		VariableBuilder tarvariable = node.getVariable(tar_var);
		if(srcvariable == null){
			throw new KDBizException(String.format(ResManager.loadKDString("节点 (%1$s) ,来源数据变量(%2$s)不存在：%3$s",  "ValueConversionParser_10", "isc-iscb-platform-core",new Object[0]),title,src_var,srcvariable));
		}
		if(tarvariable == null){
			throw new KDBizException(String.format(ResManager.loadKDString("节点 (%1$s) ,目标值变量(%2$s)不存在：%3$s",  "ValueConversionParser_11", "isc-iscb-platform-core",new Object[0]),title,tar_var,tarvariable));
		}
		// An array source needs an array target. A scalar source may still feed an array target.
		if(srcvariable.isArray() && !tarvariable.isArray()){
			throw new KDBizException(String.format(ResManager.loadKDString("节点 (%1$s) ,来源变量(%2$s)是数组，目标变量 (%3$s) 不是数组",  "ValueConversionParser_12", "isc-iscb-platform-core",new Object[0]),title,src_var,tar_var));
		}
	}
	/**
	 * Keeps the part before the first dot, e.g. "order.items" gives "order". A name with no dot,
	 * or whose dot is the first character, is returned whole.
	 */
	private String getVarName(String varName) {
		int index = varName.indexOf('.');
		return index > 0 ? varName.substring(0, index) : varName;
	}

	private Resource getResource(FlowBuilder flowBuilder, String value_conver_rule,String title) {
		Resource resource = ServiceFlowParser.getResource(flowBuilder, value_conver_rule,title);
		// Fails unless the resolved resource is a ValueConversionRuleResource. A null result also
		// fails, since instanceof is false for null.
		Assert.isTrue(resource instanceof ValueConversionRuleResource,
		    String.format(ResManager.loadKDString("节点 (%s), 资源类型不是值转换规则",  "ValueConversionParser_13", "isc-iscb-platform-core",new Object[0]),title));
		return resource;
	}
}
