/*
 * Builds the PBC flow-instance cleanup limits for the current request context.
 */
package kd.isc.iscb.platform.core.job.pbc;

import kd.bos.context.RequestContext;

/**
 * 获取当前上下文的PBC日志清理配置
 */
public class LogUtil {

	public static PbcLogConfigItem getConfig() {
		return new PbcLogConfigItem(RequestContext.get());
	}
}
