package kd.isc.iscb.util.connector;

/**
 * 连接的环境初始化状态
 */
public enum InitStatus {
	/** 需要初始化 */
	NEED_INIT,
	/** 无需初始化 */
	NEED_NOT_INIT,
	/** 初始化完成 */
	INIT_COMPLETE,
	/** 初始化出错 */
	INIT_ERROR
}
