/*
 * Records a POST built from the URL, data and charset arguments, with headers taken from the
 * fourth argument onward through HttpHeaderUtil, and returns {} as text.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;

/**
 * 替代 HttpPost(url, data, charset, 请求头...)：只记录请求，返回空的JSON对象文本
 */
public class HttpPostStub implements NativeFunction {

	@Override
	public String name() {
		return "HttpPost";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Object data = HttpAccessStub.arg(args, 1);
		// A string body is kept unchanged; any other non-null value is serialized to JSON, so a
		// map becomes JSON object text.
		String body = data == null || data instanceof String ? (String) data : Json.toString(data);
		// The charset defaults to UTF-8 when absent.
		String charset = D.s(HttpAccessStub.arg(args, 2));
		HttpRecorder.record(new HttpItem(D.s(HttpAccessStub.arg(args, 0)), null, HttpHeaderUtil.copyHeaders(args, 3),
				body, "POST", 0, charset == null ? "UTF-8" : charset));
		return "{}";
	}
}
