/*
 * Records a POST whose body is the second argument serialized to JSON, with a fixed JSON content
 * type and UTF-8, and returns an empty map.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 替代 HttpInvoke(url, 参数)：以JSON提交参数的请求，只记录请求，返回空Map
 */
public class HttpInvokeStub implements NativeFunction {

	@Override
	public String name() {
		return "HttpInvoke";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Map<String, Object> headers = new LinkedHashMap<String, Object>();
		headers.put("Content-Type", "application/json;charset=UTF-8");
		Object params = HttpAccessStub.arg(args, 1);
		HttpRecorder.record(new HttpItem(D.s(HttpAccessStub.arg(args, 0)), null, headers,
				params == null ? null : Json.toString(params), "POST", 0, "UTF-8"));
		return new LinkedHashMap<String, Object>();
	}
}
