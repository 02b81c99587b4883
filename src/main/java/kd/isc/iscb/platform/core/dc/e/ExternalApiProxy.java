/*
 * Exposes an external API referenced by the scheme as a script function named by the API's number.
 * Each call goes to IscApicUtil.invoke, along with the data producer's description as the caller.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 集成方案引用的外部API，在方案脚本中以函数调用：f(参数Map) 或 f(参数1, 参数2, ...)
 */
public class ExternalApiProxy implements NativeFunction {

	private final ExternalApiMeta api;
	private final DataCopyConsumer param;

	public ExternalApiProxy(ExternalApiMeta api, DataCopyConsumer param) {
		this.api = api;
		this.param = param;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String caller = param.getDataProducerDesc();
		// A call with exactly one Map argument passes it as named parameters. Any other call,
		// including a call with no arguments, passes the argument array as positional values.
		if (args.length == 1 && args[0] instanceof Map) {
			return IscApicUtil.invoke(api, (Map<String, Object>) args[0], caller);
		}
		return IscApicUtil.invoke(api, args, caller);
	}

	@Override
	public String name() {
		return api.getNumber();
	}
}
