/*
 * Defines the single callback through which user code receives the target system's response map,
 * together with the connector context.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Map;

/**
 * 回调处理类：由用户实现，处理目标系统对集成结果的回调
 */
public interface CallbackHandler {

	void handle(ConnectorContext ctx, Map<String, Object> response);
}
