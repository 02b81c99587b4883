/*
 * Exposes one microservice API to scripts under the API's configured number. Each call is
 * dispatched with the current request user as the caller.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.isc.iscb.platform.core.api.MicroServiceApiDispatcher;
import kd.isc.iscb.platform.core.cache.data.MicroServiceApi;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 集成方案引用的微服务API，在方案脚本中以函数调用：f(参数Map) 或 f(参数1, 参数2, ...)
 */
public class MicroServiceProxy implements NativeFunction {

	private final MicroServiceApi api;

	public MicroServiceProxy(MicroServiceApi api) {
		this.api = api;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String caller = RequestContext.get().getUserName();
		// A lone Map argument is passed as named parameters. Any other shape, including no
		// arguments or a single non-Map value, is passed as the positional array.
		if (args.length == 1 && args[0] instanceof Map) {
			return MicroServiceApiDispatcher.execute(api, (Map<String, Object>) args[0], caller);
		}
		return MicroServiceApiDispatcher.execute(api, args, caller);
	}

	@Override
	public String name() {
		return api.getCfg().getString("number");
	}
}
