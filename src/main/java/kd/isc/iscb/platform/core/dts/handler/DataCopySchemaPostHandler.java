/*
 * Keeps enable, record_oid_log and record_oid_mappings from the stored record when an import
 * overwrites an integration scheme.
 */
package kd.isc.iscb.platform.core.dts.handler;

/**
 * 集成方案导入覆盖已有记录时，沿用已有记录的启用状态和日志记录开关（单据集成日志、源单目标单关联关系）
 */
public class DataCopySchemaPostHandler extends ExistedValuesPostHandler {

	public DataCopySchemaPostHandler() {
		super("enable", "record_oid_log", "record_oid_mappings");
	}
}
