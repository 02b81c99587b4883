/*
 * A script function that resolves a script API by number and passes the call to
 * IscApicUtil.invoke. It chooses positional or named arguments from the shape of the second
 * argument.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 在脚本中调用自定义API。
 * 
 * <pre>
 * invoke_api(API编码, 参数, 调用者);
 * </pre>
 * 
 * 参数可以是按参数名组织的Map，或按参数顺序排列的数组、List；调用者可省略。
 */
public class InvokeAPI implements NativeFunction {

	@Override
	public String name() {
		return "invoke_api";
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Zero arguments, or more than three, fail with a business error.
		if (args.length < 1 || args.length > 3) {
			throw new IscBizException(ResManager.loadKDString("invoke_api函数需提供1到3个参数：API编码、参数、调用者。",
					"InvokeAPI_0", "isc-iscb-platform-core", new Object[0]));
		}
		String number = D.s(args[0]);
		ScriptApiMeta api = ScriptApiMeta.getByNumber(number);
		if (api == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("编码为%s的自定义API不存在。",
					"InvokeAPI_1", "isc-iscb-platform-core", new Object[0]), number));
		}
		Object params = args.length > 1 ? args[1] : null;
		String caller = args.length > 2 ? D.s(args[2]) : null;
		// Arrays and lists are positional; for example, invoke_api('x', [1, 2]) passes 1 and 2 in
		// parameter order.
		if (params instanceof Object[]) {
			return IscApicUtil.invoke(api, (Object[]) params, caller);
		}
		if (params instanceof List) {
			return IscApicUtil.invoke(api, ((List<?>) params).toArray(), caller);
		}
		// A map argument is copied into a new HashMap, so changes to the map's entries during the
		// call do not reach the script's map; null gives an empty map.
		Map<String, Object> map = params == null ? new HashMap<String, Object>(16)
				: new HashMap<String, Object>((Map<String, Object>) params);
		return IscApicUtil.invoke(api, map, caller);
	}
}
