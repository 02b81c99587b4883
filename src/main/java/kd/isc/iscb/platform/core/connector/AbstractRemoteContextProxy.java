/*
 * Subclasses supply the connection record. invoke may throttle on that connection's id, then
 * delegates to RemoteContext.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.client.RemoteContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.SimpleFC;

/**
 * 按连接配置访问远程连接器的上下文：调用前执行连接的流量控制，出错时在异常信息中注明是哪个连接
 */
public abstract class AbstractRemoteContextProxy extends RemoteContext {

	protected final DynamicObject cfg;

	protected AbstractRemoteContextProxy(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	@Override
	public Object invoke(Map<String, Object> params) {
		// Throttling applies only when there is a connection record and its max_tps is positive.
		if (cfg != null && D.i(cfg.get("max_tps")) > 0) {
			SimpleFC.visit(cfg.getLong("id"));
		}
		try {
			return super.invoke(params);
		} catch (RuntimeException e) {
			// ConnectionWrapper.rewrite gets the exception with the connection record, and then
			// the same exception object is rethrown.
			ConnectionWrapper.rewrite(e, cfg);
			throw e;
		}
	}
}
