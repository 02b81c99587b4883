/*
 * A read-only view of an imported HTTP request, with headers as a name-to-value map and the body
 * as text.
 */
package kd.isc.iscb.platform.core.api.parsers.model;

import java.util.Map;

/**
 * 由外部格式（curl命令、XDM等）解析得到的API模型：地址、请求方法、请求头及请求体
 */
public interface Model {

	String getUrl();

	String getHttpMethod();

	Map<String, Object> getHeaders();

	String getData();
}
