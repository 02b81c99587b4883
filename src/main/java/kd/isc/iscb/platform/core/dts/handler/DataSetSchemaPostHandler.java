/*
 * Keeps the stored record's enable value when an import overwrites a data set.
 */
package kd.isc.iscb.platform.core.dts.handler;

/**
 * 数据集导入覆盖已有记录时，沿用已有记录的启用状态
 */
public class DataSetSchemaPostHandler extends ExistedValuesPostHandler {

	public DataSetSchemaPostHandler() {
		super("enable");
	}
}
