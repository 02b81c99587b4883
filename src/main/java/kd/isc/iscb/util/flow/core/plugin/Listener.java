/*
 * Single action run against an execution when its event fires.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * 事件监听器，挂接在节点或流程根的事件上。
 */
public interface Listener {

	void execute(Execution e);
}
