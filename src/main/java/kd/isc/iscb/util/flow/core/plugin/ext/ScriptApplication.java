/*
 * Node business that runs one script, compiled in the constructor, with the execution as context;
 * the breakpoint hooks toggle whether the result is stored.
 */
package kd.isc.iscb.util.flow.core.plugin.ext;

import java.util.Map;

import javax.script.ScriptException;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;

/**
 * 脚本节点业务：以活动实例为运行上下文执行脚本，脚本可读写流程变量。
 * 设置断点后（调试），脚本的返回值记入活动属性 script_result。
 */
public class ScriptApplication implements Application {

	private final Script script;
	/**
	 * Volatile so a toggle made on one thread is seen by executions running on others.
	 */
	private volatile boolean debugging;

	public ScriptApplication(String script) throws ScriptException {
		this.script = Script.compile(script);
	}

	public ScriptApplication(String script, Map<String, Object> ctx) {
		this.script = Script.compile(script, ctx);
	}

	public Script getScript() {
		return script;
	}

	@Override
	public void compile(VariableScope scope) {
		// 脚本在构造时已编译，变量在运行时由活动实例提供
	}

	@Override
	public void invoke(Execution e) {
		// The result is discarded unless debugging is on, so a script's value matters only while a
		// breakpoint is attached.
		Object result = script.eval(e);
		if (debugging) {
			e.setProperty("script_result", result);
		}
	}

	public void onAttachBreakpoint() {
		debugging = true;
	}

	public void onDetachBreakpoint() {
		debugging = false;
	}
}
