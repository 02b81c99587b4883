/*
 * Configures the inherited existing-values post handler with a solution's status field.
 */
package kd.isc.iscb.platform.core.dts.handler;

/**
 * 解决方案导入覆盖已有记录时，沿用已有记录的状态
 */
public class SolutionCenterPostHandler extends ExistedValuesPostHandler {

	public SolutionCenterPostHandler() {
		super("status");
	}
}
