/*
 * Keeps the stored record's enable value when an import overwrites an external connection
 * configuration.
 */
package kd.isc.iscb.platform.core.dts.handler;

/**
 * 外部连接配置（连接类型、凭证配置、自定义API扩展）导入覆盖已有记录时，沿用已有记录的启用状态
 */
public class ExternalCnConfigPostHandler extends ExistedValuesPostHandler {

	public ExternalCnConfigPostHandler() {
		super("enable");
	}
}
