/*
 * Configures the inherited existing-values post handler with the service flow fields enable and
 * loglevel.
 */
package kd.isc.iscb.platform.core.dts.handler;

/**
 * 服务流程导入覆盖已有记录时，沿用已有记录的启用状态和日志级别
 */
public class ServiceFlowPostHandler extends ExistedValuesPostHandler {

	public ServiceFlowPostHandler() {
		super("enable", "loglevel");
	}
}
