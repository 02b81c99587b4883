/*
 * Factory for a placeholder connector that only wraps its configuration so scripts can read it;
 * creating a connection contacts nothing.
 */
package kd.isc.iscb.platform.core.connector.dummy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 虚拟连接器：不对应任何外部系统，只保存连接配置（供脚本通过连接对象读取配置属性）
 */
public class DummyConnectionFactory implements ConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new ConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		// The test only checks that a configuration is present, and a null config fails with a
		// localized message.
		if (cn.getConfig() == null) {
			throw new IllegalArgumentException(ResManager.loadKDString("虚拟连接缺少连接配置。", "DummyConnectionFactory_0", "isc-iscb-platform-core"));
		}
	}
}
