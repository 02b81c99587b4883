/*
 * Parses a JSON API description into an HttpItem. It rejects content that is null, content that is
 * not a JSON object, and objects without url.
 */
package kd.isc.iscb.platform.core.api.parsers.xdm;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.parsers.ApiParser;
import kd.isc.iscb.platform.core.api.parsers.model.Model;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 解析XDM格式（JSON）的API描述：
 * 
 * <pre>
 * {"url": "...", "method": "POST", "headers": {...}, "body": {...} 或 "...", "charset": "UTF-8", "timeout": 0}
 * </pre>
 */
public class XdmApiParser implements ApiParser {

	@SuppressWarnings("unchecked")
	@Override
	public Model parse(String content) {
		// Null content skips parsing and falls into the not-an-object error.
		Object obj = content == null ? null : Json.toObject(content);
		if (!(obj instanceof Map)) {
			throw new IscBizException(ResManager.loadKDString("XDM格式的API描述应为JSON对象。", "XdmApiParser_0",
					"isc-iscb-platform-core", new Object[0]));
		}
		Map<String, Object> api = (Map<String, Object>) obj;
		String url = D.s(api.get("url"));
		if (url == null) {
			throw new IscBizException(ResManager.loadKDString("XDM格式的API描述缺少url。", "XdmApiParser_1",
					"isc-iscb-platform-core", new Object[0]));
		}
		Object body = api.get("body");
		// A string body is kept as it is; a map or list body is serialized back to JSON text.
		String data = body == null || body instanceof String ? (String) body : Json.toString(body);
		String charset = D.s(api.get("charset"));
		// The method stays null when absent, the timeout goes through D.i, and the charset
		// defaults to UTF-8.
		return new HttpItem(url, null, (Map<String, Object>) api.get("headers"), data, D.s(api.get("method")),
				D.i(api.get("timeout")), charset == null ? "UTF-8" : charset);
	}
}
