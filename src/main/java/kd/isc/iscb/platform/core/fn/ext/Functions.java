/*
 * Registers the platform's script extensions with Script at most once: a context helper, an HTTP
 * patch, workflow and open-API functions, and the OpenAPI and ORM toolkits.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.isc.iscb.platform.core.fn.ext.apachehttp.ApacheHttpPatch;
import kd.isc.iscb.platform.core.fn.openapi.InvokeOpenApi;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.openapi.QueryOpenApi;
import kd.isc.iscb.platform.core.fn.orm.ORMToolKit;
import kd.isc.iscb.platform.core.fn.wf.GetWorkflowState;
import kd.isc.iscb.platform.core.fn.wf.InitiateWorkflow;
import kd.isc.iscb.platform.core.fn.wf.QueryWorkflowState;
import kd.isc.iscb.util.script.Script;

/**
 * 注册集成平台提供的全局脚本函数、工具包及语法构造器，重复调用只注册一次
 */
public final class Functions {
	/**
	 * Read and written only inside the synchronized init, so the class lock guards it.
	 */
	private static boolean initialized;

	private Functions() {
	}

	public static synchronized void init() {
		if (initialized) {
			return;
		}
		Script.register(new WithContext());
		Script.register(new ApacheHttpPatch());
		Script.register(new InitiateWorkflow());
		Script.register(new QueryWorkflowState());
		Script.register(new GetWorkflowState());
		Script.register(new InvokeOpenApi());
		Script.register(new QueryOpenApi());
		Script.register(new OpenAPIToolKit());
		Script.register(new ORMToolKit());
		// Set only after every registration returns. If one registration throws, the flag stays
		// false and the next init repeats all of them, including those that already succeeded.
		initialized = true;
	}
}
