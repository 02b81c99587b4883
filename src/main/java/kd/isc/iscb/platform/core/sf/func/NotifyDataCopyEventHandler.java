/*
 * Script function $notify. It forwards a data map to a named event handler on a system connection
 * through the factory's raiseEvent.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数：通知系统连接上的集成事件处理器（与启动方案的事件处理相同）。$notify(连接, 事件处理器, 数据)
 */
public class NotifyDataCopyEventHandler implements NativeFunction {

	@SuppressWarnings("unchecked")
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		ConnectionWrapper cn = (ConnectionWrapper) args[0];
		String handler = D.s(args[1]);
		Map<String, Object> data = (Map<String, Object>) args[2];
		cn.getFactory().raiseEvent(cn, handler, data);
		// Always gives the script null; the only effect is the raised event.
		return null;
	}

	@Override
	public String name() {
		return "$notify";
	}
}
