/*
 * Records a GET request whose URL comes from the first argument and whose headers are copied by
 * HttpHeaderUtil from the third argument on, then returns {} as text.
 */
package kd.isc.iscb.platform.core.api.quick.stub;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.HttpRecorder;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpHeaderUtil;

/**
 * 替代 HttpGet(url, charset, 请求头...)：只记录请求，返回空的JSON对象文本
 */
public class HttpGetStub implements NativeFunction {

	@Override
	public String name() {
		return "HttpGet";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String charset = D.s(HttpAccessStub.arg(args, 1));
		HttpRecorder.record(new HttpItem(D.s(HttpAccessStub.arg(args, 0)), null, HttpHeaderUtil.copyHeaders(args, 2),
				null, "GET", 0, charset == null ? "UTF-8" : charset));
		return "{}";
	}
}
