/*
 * Remote-call context for an IERP connection configuration that reports version 2.0 and builds its
 * URL from the configuration. It retries an invocation once, after dropping the cached third-party
 * access token, when the remote reports unauthorised access.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Cipher;

public class IerpProxyContext extends AbstractRemoteContextProxy {

	public IerpProxyContext(DynamicObject cfg) {
		super(cfg);
	}

	public double getVersion() {
		return 2.0;
	}

	public String getRemoteURL() {
		return IerpUtil.generateURL(cfg);
	}

	@Override
	public Object invoke(Map<String, Object> params) {
		try {
			return super.invoke(params);
		} catch(Exception e) {
			String msg = e.getMessage();
			// Other exceptions propagate, and a failure of the retry propagates as is.
			if (msg != null && msg.contains("error_desc=未经授权的访问。")) {
				logger.warn("由于缓存的accesstoken已失效，清除缓存并重试调用。", e);
				IerpUtil.removeThirdAccessToken(cfg);
			} else {
				throw e;
			}
		}
		return super.invoke(params);
	}

	public String getKey() {
		// Falls back to Cipher.DEFAULT_KEY when attr_e2 yields null.
		String currentSqlKey = D.s(cfg.getString("attr_e2"));
		return currentSqlKey != null ? currentSqlKey : Cipher.DEFAULT_KEY;
	}

	public DynamicObject getCfg() {
		return cfg;
	}

	private static Log logger = LogFactory.getLog(IerpProxyContext.class);
}
