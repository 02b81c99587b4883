/*
 * Keeps enable and state from the stored record when an import overwrites an external data source.
 */
package kd.isc.iscb.platform.core.dts.handler;

/**
 * 外部数据源导入覆盖已有记录时，沿用已有记录的启用状态和连接状态
 */
public class ExternalDataSourcePoshHandler extends ExistedValuesPostHandler {

	public ExternalDataSourcePoshHandler() {
		super("enable", "state");
	}
}
