/*
 * Defines an API whose behaviour is a compiled script. A factory registered when the class loads
 * lets the cache manager build instances from "isc_apic_script" configuration objects.
 * Construction reads the input and output schemas. It compiles the script against a context of
 * resources, shared function objects and placeholder references for every input and output field
 * name. On invoke, the inputs are narrowed into a variable map and the script is evaluated against
 * it under a pushed resource-licence flag. Output fields are then read back from that same map.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.WebApiContext;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.wechat.CallWechatByCloudPlatform;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.fn.openapi.InvokeOpenApi;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.openapi.QueryOpenApi;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.func.InvokeService;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.Reference;

public class ScriptApiMeta extends IscApiMeta {
	/**
	 * Function objects shared by every compiled script; each is put into the compile context under
	 * its own name().
	 */
	private static final InvokeAPI INVOKE_API = new InvokeAPI();
	private static final ExecuteUpdate EXECUTE_UPDATE = new ExecuteUpdate(false);
	private static final ExecuteBatch EXECUTE_BATCH = new ExecuteBatch();
	private static final MicroServiceInvoker INVOKE_MICRO_SERVICE = new MicroServiceInvoker();
	private static final MicroServiceInvoker2 INVOKE_MICRO_SERVICE_2 = new MicroServiceInvoker2();
	private static final ExecuteServiceFlow EXECUTE_SERVICE_FLOW = new ExecuteServiceFlow();
	private static final InvokeOpenApi CALL_OPEN_API_SDK_SERVICE = new InvokeOpenApi();
	private static final QueryOpenApi QUERY_OPEN_API_SDK_SERVICE = new QueryOpenApi();
	private static final OpenAPIToolKit OPEN_API = new OpenAPIToolKit();
	private static final ExecuteCall EXECUTE_CALL = new ExecuteCall();
	private static final InvokeService INVOKE_SERVICE=new InvokeService();
	private static final CallWechatByCloudPlatform CallWechatByCloudPlatform=new CallWechatByCloudPlatform();
	private IscApiParam inputs;
	private IscApiParam outputs;
	private Script script;

	static {
		// Static initialisation runs before get or getByNumber can execute. The factory is
		// therefore registered before CacheableObjectManager is asked for this class, and
		// Functions.init() has run by then too.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ScriptApiMeta>() {
			@Override
			public String entityType() {
				return "isc_apic_script";
			}

			@Override
			public ScriptApiMeta create(DynamicObject cfg) {
				return new ScriptApiMeta(cfg);
			}

			@Override
			public Class<ScriptApiMeta> target() {
				return ScriptApiMeta.class;
			}
		});
		Functions.init();
	}

	/**
	 * The script is compiled once per cached instance, so a script syntax error surfaces when the
	 * cache creates the object, not on each call.
	 */
	private ScriptApiMeta(DynamicObject cfg) {
		super(cfg);
		inputs = IscApicUtil.getInputSchema(cfg);
		outputs = IscApicUtil.getOutputSchema(cfg);
		String script = cfg.getString("script_tag");
		Map<String, Object> ctx = createScriptContext(cfg);
		this.script = Script.compile(script, ctx);
	}

	/**
	 * The order of puts matters because later entries overwrite earlier ones. Built-in functions
	 * replace resources with the same alias. Input names replace those, and output names replace
	 * everything before them.
	 */
	private Map<String, Object> createScriptContext(DynamicObject cfg) {
		Map<String, Object> ctx = IscApicUtil.getResource(cfg);
		ctx.put(INVOKE_API.name(), INVOKE_API);
		ctx.put(EXECUTE_UPDATE.name(), EXECUTE_UPDATE);
		ctx.put(EXECUTE_BATCH.name(), EXECUTE_BATCH);
		ctx.put(INVOKE_MICRO_SERVICE.name(), INVOKE_MICRO_SERVICE);
		ctx.put(INVOKE_MICRO_SERVICE_2.name(), INVOKE_MICRO_SERVICE_2);
		ctx.put(EXECUTE_SERVICE_FLOW.name(), EXECUTE_SERVICE_FLOW);
		ctx.put(CALL_OPEN_API_SDK_SERVICE.name(), CALL_OPEN_API_SDK_SERVICE);
		ctx.put(QUERY_OPEN_API_SDK_SERVICE.name(), QUERY_OPEN_API_SDK_SERVICE);
		ctx.put(OPEN_API.name(), OPEN_API);
		ctx.put(EXECUTE_CALL.name(), EXECUTE_CALL);
		ctx.put(INVOKE_SERVICE.name(), INVOKE_SERVICE);
		ctx.put(CallWechatByCloudPlatform.name(), CallWechatByCloudPlatform);
		appendParams(ctx, inputs);
		appendParams(ctx, outputs);
		return ctx;
	}

	/**
	 * Placeholder references let the compiler resolve field names that only receive values at run
	 * time through ScriptApiContext.
	 */
	private void appendParams(Map<String, Object> ctx, IscApiParam inputs) {
		for (int i = 0; i < inputs.fieldCount(); i++) {
			String name = inputs.getField(i).getName();
			ctx.put(name, Reference.create(name));
		}
	}

	public Script getScript() {
		return this.script;
	}

	public static ScriptApiMeta get(long id) {
		return (ScriptApiMeta) CacheableObjectManager.get(ScriptApiMeta.class, id);
	}

	public static ScriptApiMeta getByNumber(String number) {
		return (ScriptApiMeta) CacheableObjectManager.getByNumber(ScriptApiMeta.class, number);
	}

	public IscApiParam getInputs() {
		return this.inputs;
	}

	public IscApiParam getOutputs() {
		return this.outputs;
	}

	/**
	 * If narrowing yields null, an empty map is used instead. Script assignments land in this same
	 * map through ScriptApiContext.set, which is how getResult finds the outputs. The licence flag
	 * is always popped after evaluation. Consumption recording and clearing the thread's web
	 * context happen even when the script throws, so a context set for one call is never seen by
	 * the next call on the same thread.
	 */
	public Object invoke(Map<String, Object> params) {
		Map<String, Object> ctx = (Map<String, Object>) getInputs().narrow(params);
		if (ctx == null) {
			ctx = new HashMap<String, Object>(16);
		}
		long start = System.currentTimeMillis();
		try {
			DynamicObject cfg = getDynamicObject();

			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(cfg));
			try {
				script.eval(new ScriptApiContext(ctx));
			} finally {
				ConnectionManager.popResLicense();
			}
			return getResult(ctx);
		} finally {
			IscConsumeInfo.recordOnce(start, getDynamicObject(),
					ResManager.loadKDString("【API脚本】", "ScriptApiMeta_0", "isc-iscb-platform-core", new Object[0]));
			WEB_CONTEXT.remove();
		}
	}

	/**
	 * Holds the web request for the current thread. It is set through setWebContext before invoke
	 * and read by scripts as "#request".
	 */
	private static final ThreadLocal<WebApiContext> WEB_CONTEXT = new ThreadLocal<WebApiContext>();

	public static void setWebContext(WebApiContext ctx) {
		WEB_CONTEXT.set(ctx);
	}

	public static void removeWebContext() {
		WEB_CONTEXT.remove();
	}

	/**
	 * With no output fields the result is null, and a single output returns its bare narrowed
	 * value. With two or more outputs the result is a map in field order; for example, outputs a
	 * and b give {a: value, b: value}.
	 */
	private Object getResult(Map<String, Object> ctx) {
		IscApiParam output = getOutputs();
		switch (output.fieldCount()) {
		case 0:
			return null;
		case 1:
			return getSingleValue(ctx, output.getField(0));
		}
		return getMultiValues(ctx, output);
	}

	private Object getMultiValues(Map<String, Object> ctx, IscApiParam output) {
		Map<String, Object> result = new LinkedHashMap<String, Object>(output.fieldCount());
		int j = output.fieldCount();
		for (int i = 0; i < j; i++) {
			IscApiParam.Field field = output.getField(i);
			Object value = getSingleValue(ctx, field);
			result.put(field.getName(), value);
		}
		return result;
	}

	private Object getSingleValue(Map<String, Object> ctx, IscApiParam.Field field) {
		Object value = ctx.get(field.getName());
		return field.narrow(value);
	}

	private static class ScriptApiContext implements Context {
		private Map<String, Object> params;

		private ScriptApiContext(Map<String, Object> params) {
			this.params = params;
		}

		/**
		 * Script variables take precedence, so a variable literally named "#request" or "#params"
		 * hides the special value. A stored null falls through to the special names and then to
		 * null.
		 */
		public Object get(String property) {
			Object value = this.params.get(property);
			if (value != null) {
				return value;
			}
			if ("#request".equals(property)) {
				return getRequest();
			}
			if ("#params".equals(property)) {
				return this.params;
			}
			return null;
		}

		/**
		 * A web context set for this thread wins, then the current OpenAPI request. When neither
		 * exists, an IllegalArgumentException is thrown.
		 */
		private Object getRequest() {
			WebApiContext ctx = (WebApiContext) ScriptApiMeta.WEB_CONTEXT.get();
			if (ctx != null) {
				return ctx;
			}
			OpenApiRequest<?> req = ServiceApiContext.getRequest();
			if (req != null) {
				return req;
			}
			throw new IllegalArgumentException(ResManager.loadKDString("当前自定义上下文环境不能访问 #request。",
					"ScriptApiMeta_1", "isc-iscb-platform-core", new Object[0]));
		}

		/**
		 * Every assignment, including one to a name that was not declared, is stored in the shared
		 * params map and reported as successful.
		 */
		public boolean set(String property, Object value) {
			this.params.put(property, value);
			return true;
		}

		/**
		 * "#request" is reported as present even in contexts where reading it through get would
		 * throw.
		 */
		public boolean contains(String property) {
			if (this.params.containsKey(property)) {
				return true;
			}
			if ("#request".equals(property)) {
				return true;
			}
			if ("#params".equals(property)) {
				return true;
			}
			return false;
		}
	}
}
