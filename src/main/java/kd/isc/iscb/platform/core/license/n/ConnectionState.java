package kd.isc.iscb.platform.core.license.n;

/**
 * 连接的许可状态
 */
public enum ConnectionState {
	/**
	 * 已占用许可
	 */
	yes,
	/**
	 * 许可不足
	 */
	no,
	/**
	 * 免许可的连接类型
	 */
	free
}
