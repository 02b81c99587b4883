/*
 * Remote context for connector packages on an EAS server. The service URL and the version-check
 * URL are both generated from the connection config, and the version is read from the latter
 * through ConnectorVersion.
 */
package kd.isc.iscb.platform.core.connector.eas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;

/**
 * 访问EAS服务器上集成连接器（sp包）的上下文
 */
public class EasProxyContext extends AbstractRemoteContextProxy {

	public EasProxyContext(DynamicObject cfg) {
		super(cfg);
	}

	@Override
	public String getRemoteURL() {
		return Util.generateURL(cfg);
	}

	@Override
	public double getVersion() {
		return ConnectorVersion.get(Util.generateVersionURL(cfg));
	}
}
