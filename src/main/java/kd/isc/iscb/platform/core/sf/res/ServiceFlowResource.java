/*
 * Lets a script start a released, manually started service flow by calling it as a function. Each
 * call resolves the released version of the stored flow and checks that its start mode is MANUAL
 * and that a release exists. It then compares the argument count with the released flow's input
 * variables, creates and starts an instance, and returns whatever the engine returns.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 服务流程资源：在脚本中启动已发布的人工启动类型服务流程
 */
public class ServiceFlowResource extends Resource {
	private static final String NUMBER = "number";

	public ServiceFlowResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new ServiceFlowResourceFunction();
	}

	public class ServiceFlowResourceFunction implements NativeFunction  {
	    @Override
		public String name() {
			return ServiceFlowResource.this.name();
		}

		@Override
		public Object call(ScriptContext ctx, Object[] args) {
			// Validation in getReleasedId runs before the argument count is checked, so a wrong
			// mode or a missing release is reported first.
			long releasedId = getReleasedId();
			int inputVarSize = ServiceFlowParser.getFlow(releasedId).getInputVariables().size();
			checkArgs(args, inputVarSize);
			return ServiceFlowEngine.createAndStart(releasedId, args);
		}

		/**
		 * The released id is looked up before the checks, but the mode is checked first, so a flow
		 * that is neither manual nor released reports the mode error. A released id of 0 means no
		 * release exists.
		 */
		public long getReleasedId() {
			DynamicObject flow = ServiceFlow.get(getId());
			long releasedId = ServiceFlowParser.findReleasedFlowId(D.l(flow.getLong("id")));
			checkMode(flow.getString("init_mode"));
			checkReleasedId(flow, releasedId);
			return releasedId;
		}

    private void checkReleasedId(DynamicObject flow, long releasedId) {
      if (releasedId == 0) {
        throw new IscBizException(
            String.format(ResManager.loadKDString("编码为：%s 的流程未发布！", "ServiceFlowResource_7", "isc-iscb-platform-core", new Object[0]),
                flow.getString(NUMBER)));
      }
    }

		private void checkArgs(Object[] args, int size) {
			// Arguments map one-to-one onto input variables; the flow record is reloaded only to
			// name it in the error.
			if (size != args.length) {
				DynamicObject flow = ServiceFlow.get(getId());
				throw new UnsupportedOperationException(String.format(ResManager
								.loadKDString("服务流程 “%1$s（%2$s）”要求%3$s个输入变量，实际提供的是%4$s个！",
										"ServiceFlowResource_8", "isc-iscb-platform-core", new Object[]{}),
						flow.get("name"), flow.get(NUMBER), size, args.length));
			}
		}

		private void checkMode(String mode) {
			if (!"MANUAL".equals(mode)) {
				throw new UnsupportedOperationException(ResManager.loadKDString("仅允许执行“人工启动”类型服务流程，不支持其他类型服务流程。",
								"ServiceFlowResource_6", "isc-iscb-platform-core", new Object[0]));
			}
		}
	}
}
