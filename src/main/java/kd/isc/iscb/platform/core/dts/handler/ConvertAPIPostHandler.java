/*
 * Keeps enable and not_publish from the stored record when an import overwrites a convert-to-API
 * resource.
 */
package kd.isc.iscb.platform.core.dts.handler;

/**
 * 转换成API的资源导入覆盖已有记录时，沿用已有记录的启用状态和开放平台发布开关
 */
public class ConvertAPIPostHandler extends ExistedValuesPostHandler {

	public ConvertAPIPostHandler() {
		super("enable", "not_publish");
	}
}
