/*
 * Script function initiateWorkflow checks for at least five positional arguments: connection,
 * entity code, operation, bill IDs and proxy user. A sixth argument, the extension map, is
 * optional. The values are then passed to the connection's factory, which returns the WorkflowInfo
 * list.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.WorkflowInfo;
import kd.isc.iscb.util.script.core.NativeFunction;

public class InitiateWorkflow implements NativeFunction {
	@Override
	public String name() {
		return "initiateWorkflow";
	}

	@Override
	public List<WorkflowInfo> call(ScriptContext ctx, Object[] args) {
		// Only the first five arguments are required, and any argument after the sixth is ignored.
		if (args.length < 5)
			throw new RuntimeException(ResManager.loadKDString("参数个数不正确，要求至少包含【数据源，实体编码，操作，单据ID，代理用户】，请查看集成云脚本帮助手册中函数具体用法并检查脚本设置", "InitiateWorkflow_6", "isc-iscb-platform-core", new Object[0]));
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		if (cn == null)
			throw new RuntimeException(ResManager.loadKDString("连接为空，请查看连接配置是否正常。", "InitiateWorkflow_2", "isc-iscb-platform-core", new Object[0]));
		String entity = (String) args[1];
		Assert.notNull(entity, ResManager.loadKDString("实体编码不允许为空，请检查", "InitiateWorkflow_3", "isc-iscb-platform-core", new Object[0]));
		String operation = (String) args[2];
		Assert.notNull(operation, ResManager.loadKDString("操作不允许为空，请检查。", "InitiateWorkflow_4", "isc-iscb-platform-core", new Object[0]));
		// The IDs are in args[3], which matches the "fourth parameter" wording of Util's errors; a
		// single value becomes a one-element list.
		List<String> idList = Util.getIdList(args[3]);
		String proxyUser = (String) args[4];
		Assert.notNull(proxyUser, ResManager.loadKDString("代理用户不允许为空，请检查。", "InitiateWorkflow_5", "isc-iscb-platform-core", new Object[0]));
		// With exactly five arguments, an empty map is passed on; a sixth argument given as null
		// is passed on as null.
		Map<String, Object> extendInfo = (args.length > 5) ? (Map<String, Object>) args[5] : Collections.emptyMap();
		return cn.getFactory().initiateWorkflow(cn, entity, operation, idList, proxyUser, extendInfo);
	}
}
