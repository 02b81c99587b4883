package kd.isc.iscb.util.connector;

/**
 * 保存一行数据后的结果类型
 */
public enum SaveDataType {
	/** 新增 */
	INSERT,
	/** 更新 */
	UPDATE,
	/** 保存（新增或更新） */
	SAVE,
	/** 删除 */
	DELETE,
	/** 无需处理（忽略） */
	NOP,
	/** 失败 */
	FAILED,
	/** 结果未知 */
	UNKNOWN
}
