/*
 * Turns an exception into display text, choosing the full stack trace or the cascaded messages by
 * reading the show_stack_trace application parameter from the cache on every call.
 */
package kd.isc.iscb.platform.core;

import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 错误信息的展示：应用参数 show_stack_trace 开启时显示完整堆栈，否则只显示异常及其原因的消息
 */
public class ShowStackTraceUtil {

	public static String getErrorMsg(Throwable e) {
		if (D.x(AppParameterServiceHelper.getParameterFromCache("show_stack_trace"))) {
			return StringUtil.toString(e);
		}
		return StringUtil.getCascadeMessage(e);
	}
}
