/*
 * A script-callable native function fixed at construction to one external API id and one caller
 * number. Each call looks up the API metadata by id and forwards to IscApicUtil.invoke, either
 * with named or with positional arguments.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 以指定调用者调用外部系统API：参数为按参数名组织的Map，或按参数顺序排列的值
 */
public class ExternalApiFunc implements NativeFunction {
	private final long apiId;
	private final String caller;

	public ExternalApiFunc(long apiId, String caller) {
		this.apiId = apiId;
		this.caller = caller;
	}

	@Override
	public String name() {
		return "invokeExternalApi";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The metadata is looked up on every call rather than held in a field; an unknown id
		// raises a business error.
		ExternalApiMeta api = ExternalApiMeta.get(apiId);
		if (api == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("ID为%s的外部系统API不存在。",
					"ExternalApiFunc_0", "isc-iscb-platform-core", new Object[0]), apiId));
		}
		// Only a single Map argument counts as named parameters; in every other case, including
		// one non-map argument, the args go positionally.
		if (args.length == 1 && args[0] instanceof Map) {
			return IscApicUtil.invoke(api, (Map<String, Object>) args[0], caller);
		}
		return IscApicUtil.invoke(api, args, caller);
	}
}
