/*
 * Remote context for a database proxy. The service URL and the version-check URL are both
 * generated by Util from the connection config, and the version is fetched from the latter through
 * ConnectorVersion.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.platform.core.connector.ConnectorVersion;

/**
 * 访问数据库代理的上下文
 */
public class DatabaseProxyContext extends AbstractRemoteContextProxy {

	public DatabaseProxyContext(DynamicObject cfg) {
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
