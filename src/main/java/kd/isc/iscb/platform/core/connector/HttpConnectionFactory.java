package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 通过HTTP访问远程连接器的连接工厂（EAS、苍穹、数据库代理等）
 */
public interface HttpConnectionFactory {

	/**
	 * @param cfg 连接配置
	 * @return 远程连接器的HTTP访问地址
	 */
	String getHttpURL(DynamicObject cfg);
}
