/*
 * Writer that calls the target service once per row, using the row as parameters. The response is
 * handed to ServiceUtil.setResponse together with the row.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * 目标是服务接口时，以每行目标数据为参数调用服务，结果中的 id、type 回写到目标数据。
 */
public class ServiceWriter extends AbstractWriter {

	public ServiceWriter(DataCopyConsumer param) {
		super(param);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void write(Map<String, Object> data) {
		// Set before the call, so an exception leaves the row marked failed.
		data.put("$action", SaveDataType.FAILED);
		String proxy_user = param.getProxyUser(data);
		Object result = ServiceUtil.callService(param.getTargetConnection(), param.getTargetSchema(), data, proxy_user);
		Map<String, Object> resp;
		// A non-Map result, including null, is replaced by a response whose type is UNKNOWN, so
		// setResponse always receives a map.
		if (result instanceof Map) {
			resp = (Map<String, Object>) result;
		} else {
			resp = new HashMap<String, Object>(2);
			resp.put("type", SaveDataType.UNKNOWN.name());
		}
		ServiceUtil.setResponse(data, resp, param);
	}

	@Override
	public void commit() {
	}
}
