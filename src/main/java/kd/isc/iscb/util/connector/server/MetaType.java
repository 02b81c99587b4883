package kd.isc.iscb.util.connector.server;

/**
 * 连接上可集成的元数据类型
 */
public enum MetaType {
	/** 数据表 */
	TABLE,
	/** 视图 */
	VIEW,
	/** 查询 */
	QUERY,
	/** 业务实体 */
	ENTITY,
	/** 枚举 */
	ENUM,
	/** 结构 */
	STRUCT,
	/** 服务 */
	SERVICE,
	/** 事件资源 */
	EVT_RSC
}
