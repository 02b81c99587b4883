/*
 * Holds a connection configuration and builds the WebAPI base address from it, so callers can
 * append service names to getRemoteURL.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;

/**
 * 访问金蝶云星空 WebAPI 的上下文：连接配置及 WebAPI 的根地址
 */
public class K3CloudProxyContext {

	private final DynamicObject cfg;

	public K3CloudProxyContext(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	/**
	 * @return 星空站点根地址（以 / 结尾），其后直接拼接 WebAPI 服务名
	 */
	public String getRemoteURL() {
		String url = K3CloudUtil.generateURL(cfg);
		return url.endsWith("/") ? url : url + '/';
	}
}
