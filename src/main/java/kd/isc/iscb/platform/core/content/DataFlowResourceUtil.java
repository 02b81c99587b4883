/*
 * Looks up the DataFlowResourceOpener implementation through InjectionUtil and forwards the
 * resource id and calling form plugin to it.
 */
package kd.isc.iscb.platform.core.content;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.inject.InjectionUtil;

/**
 * 数据流资源
 */
public class DataFlowResourceUtil {

	public static void openResourceEditor(long id, AbstractFormPlugin form) {
		DataFlowResourceOpener formLoader = InjectionUtil.getService(DataFlowResourceOpener.class);
		formLoader.openResourceEditor(id, form);
	}
}
