/*
 * Keeps the stored record's enable value when an import overwrites a microservice API.
 */
package kd.isc.iscb.platform.core.dts.handler;

/**
 * 微服务API导入覆盖已有记录时，沿用已有记录的启用状态
 */
public class MicroServiceApiPostHandler extends ExistedValuesPostHandler {

	public MicroServiceApiPostHandler() {
		super("enable");
	}
}
