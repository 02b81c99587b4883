package kd.isc.iscb.platform.core.syndata;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * 基础资料（参照数据）同步：从源系统读取参照数据，写入基础数据（isc_basic_data）
 */
public interface ISynData {

	/** 执行同步 */
	void invoke();

	/** 执行同步，并刷新进度 */
	void invoke(ProgressCache progress);

	/** 参照数据行的ID */
	String getOid(Map<String, Object> item);

	/** 用参照数据行更新基础数据 */
	void updateBaseData(DynamicObject baseData, Map<String, Object> item);

	/** 用参照数据行新增基础数据 */
	void insertBaseData(long baseSchemaId, long dataSchemaId, Map<String, Object> item);

	/** 查询参照数据 */
	DataResp<? extends Map<String, Object>> queryData(ConnectionWrapper connectionWrapper, DynamicObject dataSchema);

	/** 参照数据行数 */
	long queryCount(ConnectionWrapper connectionWrapper, DynamicObject dataSchema);
}
