/*
 * Calls a service described by a metadata row and turns its reply into a map. callService runs an
 * optional parameter script, invokes the service through the connection's factory, and then runs
 * an optional result script. That script sees the input row, the raw result and a $service
 * function for further calls. setResponse then writes the returned id and processing type back
 * into the data row. ServiceInvoker is the $service function, and it traces each call as an RPC.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.CustomFunctionApplier;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 服务调用工具
 */
public class ServiceUtil {

	/**
	 * The transformed params are built once and reused both for the call and for the result
	 * script's $params.
	 */
	public static Object callService(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data,
			String proxy_user) {
		// 1. transform the params
		Map<String, Object> params = transformParams(data, meta);
		// 2. invoke the service
		String service = meta.getString("full_name");
		Object result = innerCallService(cn, service, params, proxy_user);
		// 3. transform the result
		Object resp = transformResult(cn, params, result, data, meta, proxy_user);
		return resp;
	}

	/**
	 * A null response fails with the schema's name and number. The id goes under the target
	 * primary key if there is one, or else under "$id". The type is read with Enum.valueOf, so a
	 * value that is not a SaveDataType name throws, and a missing type becomes UNKNOWN.
	 */
	public static void setResponse(Map<String, Object> data, Map<String, Object> resp, DataCopyConsumer param) {
		if (resp == null) {
			Pair<String, String> schema = param.getTaskInfo();
			String message = String.format(ResManager.loadKDString(
					"数据集成方案“%1$s（%2$s）”的目标数据处理结果为空，不符合数据集成要求的规范，请返回Map对象，包含两项 {id : 单据ID, type : 处理类型}，其中“处理类型”取值为：INSERT,UPDATE,DELETE,NOP。",
					"ServiceUtil_3", "isc-iscb-platform-core", new Object[0]),
					schema.getKey(), schema.getValue());
			throw new IscBizException(message);
		}
		// 4. check the result
		Object id = resp.get("id");
		if (id != null) {
			String targetPrimaryKey = param.getTargetPrimaryKey();
			if (targetPrimaryKey != null) {
				data.put(targetPrimaryKey, id);
			} else {
				data.put("$id", id);
			}
		}
		// 5. check process type
		String type = D.s(resp.get("type"));
		if (type != null) {
			data.put("$action", SaveDataType.valueOf(type));
		} else {
			data.put("$action", SaveDataType.UNKNOWN);
		}
	}

	public static Object innerCallService(ConnectionWrapper cn, String service,
			Map<String, Object> params, String proxy_user) {
		Object result = cn.getFactory().callService(cn, service, params, proxy_user);
		return result;
	}

	private static Object createService(ConnectionWrapper cn, DynamicObject meta, String proxy_user) {
		return new ServiceInvoker(cn, meta, proxy_user);
	}

	private static Object transformResult(ConnectionWrapper cn, Map<String, Object> params, Object result,
			Map<String, Object> data, DynamicObject meta, String proxy_user) {
		// The "_tag" script field takes priority over the plain one. With neither field set, the
		// raw result is only wrapped by toMap. Result entries are copied after the input row, so a
		// result key overrides an input key of the same name, and the "$" keys set afterwards
		// override both.
		String script = D.s(meta.getString("result_jst_tag"));
		if (script == null) {
			script = D.s(meta.getString("result_jst"));
			if (script == null) {
				return toMap(result);
			}
		}
		Map<String, Object> ctx = new HashMap<String, Object>();
		// 支持直接使用默认输入参数
		ctx.putAll(data);
		// 支持直接使用默认的输出结果
		ctx.putAll(toMap(result));
		// 服务调用
		ctx.put("$service", createService(cn, meta, proxy_user));
		// 原始输入数据
		ctx.put("$data", data);
		// 实际输入参数
		ctx.put("$params", params);
		// 原始输出结果
		ctx.put("$result", result);
		// 新的自定义服务调用方式
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		return CustomFunctionApplier.compileWithCustomFunctions(script, meta.getPkValue(),
				"isc_metadata_schema", "function_entryentity").eval(ctx);
	}

	/**
	 * A non-map result, null included, is wrapped as {result: value}.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(Object result) {
		if (result instanceof Map) {
			return (Map<String, Object>) result;
		}
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("result", result);
		return res;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> transformParams(Map<String, Object> data, DynamicObject meta) {
		// Script precedence is the same as for results. With no script, the input map itself is
		// returned, not a copy.
		String script = D.s(meta.getString("param_jst_tag"));
		if (script == null) {
			script = D.s(meta.getString("param_jst"));
			if (script == null) {
				return data;
			}
		}
		return (Map<String, Object>) CustomFunctionApplier
				.compileWithCustomFunctions(script, meta.getPkValue(), "isc_metadata_schema",
						"function_entryentity")
				.eval(data);
	}

	private static final class ServiceInvoker implements NativeFunction {
		private final ConnectionWrapper cn;
		private final DynamicObject meta;
		private final String proxy_user;

		ServiceInvoker(ConnectionWrapper cn, DynamicObject meta, String proxy_user) {
			this.cn = cn;
			this.meta = meta;
			this.proxy_user = proxy_user;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object call(final ScriptContext ctx, Object[] args) {
			// With one argument, the params are that argument and the service is this schema's own
			// full_name. With more arguments, the first is the service name and the second is the
			// params.
			final Map<String, Object> params = (Map<String, Object>) args[args.length == 1 ? 0 : 1];
			final String service = args.length == 1 ? meta.getString("full_name") : D.s(args[0]);
			return TraceStack.run(TraceType.EXE_RPC, service, 0L, new TraceTask() {

				@Override
				public Object invoke() {
					Object result = innerCallService(cn, service, params, proxy_user);
					return result;
				}
			});
		}

		@Override
		public String name() {
			return "$service";
		}

	}
}
