/*
 * Star cloud connection whose $website is built from the configuration on each read and whose
 * $session comes from K3ApiCookieCache with the factory's login script.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;

/**
 * 金蝶云星空连接，脚本中可读取 $website（站点地址）、$session（登录会话）及连接配置的属性
 */
public class K3CloudConnectionWrapper extends ConnectionWrapper {

	public K3CloudConnectionWrapper(K3CloudProxyConnectFactory factory, DynamicObject cfg) {
		super(factory, cfg);
	}

	@Override
	public Object get(String property) {
		if ("$website".equals(property)) {
			return K3CloudUtil.generateURL(getConfig());
		}
		if ("$session".equals(property)) {
			try {
				K3CloudProxyConnectFactory factory = (K3CloudProxyConnectFactory) getFactory();
				return K3ApiCookieCache.get(getConfig(), factory.getLoginScript());
			} catch (RuntimeException e) {
				// Runtime failures during login are thrown as whatever rewriteAndReturn returns
				// for them.
				throw rewriteAndReturn(e);
			}
		}
		return super.get(property);
	}
}
