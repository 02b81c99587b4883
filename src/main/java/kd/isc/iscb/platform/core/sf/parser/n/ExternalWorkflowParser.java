/*
 * Builds a node that starts a workflow in the external system behind a metadata schema. Parsing
 * checks the resource type and that operation and id_var are both set. It then compiles id_var
 * into a getter and the optional output into a setter. At run time the application turns the ids
 * into a string list, opens a connection from the schema configuration, calls initiateWorkflow,
 * and stores the result in the output variable when one is configured.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

/**
 * 外部工作流节点：对集成对象所在系统中的单据（ID取自变量）发起工作流，把返回的工作流信息赋给输出变量
 */
public class ExternalWorkflowParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {
		Resource resource = ServiceFlowParser.getResource(node.getFlowBuilder(), D.s(item.get(DATA_SCHEMA)), node.getTitle());
		if (!(resource instanceof MetaSchemaResource)) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）引用的资源不是集成对象！", "ExternalWorkflowParser_0",
					"isc-iscb-platform-core"), node.getTitle()));
		}
		String operation = D.s(item.get("operation"));
		String ids = D.s(item.get("id_var"));
		if (operation == null || ids == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("节点（%s）的操作和单据ID变量为必填项。", "ExternalWorkflowParser_1",
					"isc-iscb-platform-core"), node.getTitle()));
		}
		ExprGetter idGetter = ServiceFlowParser.parseExprGetter(node.getFlowBuilder(), ids);
		String output = D.s(item.get("output"));
		ExprSetter outputSetter = output == null ? null : ServiceFlowParser.parseExprSetter(node.getFlowBuilder(), output);
		// Optional; a null proxy user is passed straight through to initiateWorkflow.
		String proxyUser = D.s(item.get(PROXY_USER));
		// The schema configuration is fetched here at parse time and held by the application for
		// every later run.
		node.biz(new ExternalWorkflowApplication(resource.getDynamicObject(), operation, idGetter, proxyUser, outputSetter));
	}

	private static class ExternalWorkflowApplication implements Application {
		private final DynamicObject meta;
		private final String operation;
		private final ExprGetter ids;
		private final String proxyUser;
		private final ExprSetter output;

		ExternalWorkflowApplication(DynamicObject meta, String operation, ExprGetter ids, String proxyUser, ExprSetter output) {
			this.meta = meta;
			this.operation = operation;
			this.ids = ids;
			this.proxyUser = proxyUser;
			this.output = output;
		}

		@Override
		public void compile(VariableScope scope) {
		}

		@Override
		public void invoke(Execution e) {
			List<String> idList = toIdList(ids.get(e));
			// A new connection is opened per invocation. The finally block closes it even if
			// initiateWorkflow or the output write throws.
			ConnectionWrapper cn = ConnectionUtil.getConnectionByMeta(meta);
			try {
				// The workflow target is named by the schema's full_name; the last argument is
				// passed as null.
				Object result = cn.getFactory().initiateWorkflow(cn, meta.getString("full_name"), operation, idList, proxyUser, null);
				if (output != null) {
					output.set(e, result);
				}
			} finally {
				ConnectorUtil.close(cn);
			}
		}

		private static List<String> toIdList(Object value) {
			List<String> list = new ArrayList<String>();
			// Any Collection is turned into strings item by item, a single value becomes a
			// one-item list, and null gives an empty list, e.g. [101, 102] → ["101", "102"].
			if (value instanceof Collection) {
				for (Object id : (Collection<?>) value) {
					list.add(D.s(id));
				}
			} else if (value != null) {
				list.add(D.s(value));
			}
			return list;
		}
	}
}
