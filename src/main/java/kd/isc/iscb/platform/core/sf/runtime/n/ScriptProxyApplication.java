/*
 * Wraps a ScriptApplication so that each run of a script node is timed and recorded. compile and
 * the two breakpoint hooks pass straight through to the wrapped instance. invoke runs the script
 * and then, whether it finished or threw, records the elapsed time against the running flow under
 * a title built from the node's id and title.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import javax.script.ScriptException;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.util.debugger.DebuggerAction;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.ext.ScriptApplication;
import kd.isc.iscb.util.misc.StringUtil;

public class ScriptProxyApplication implements Application, DebuggerAction {

	private ScriptApplication scriptApplication;

	public ScriptProxyApplication(String script) throws ScriptException {
		scriptApplication = new ScriptApplication(script);
	}

	public ScriptProxyApplication(String script, Map<String, Object> ctx) {
		scriptApplication = new ScriptApplication(script, ctx);
	}

	@Override
	public void compile(VariableScope scope) {
		scriptApplication.compile(scope);
	}

	@Override
	public void invoke(Execution e) {
		ProcessElement define = e.getDefine();
		// The start time is taken before the delegate runs, so the recorded span covers the whole
		// script call.
		long start = System.currentTimeMillis();
		try {
			scriptApplication.invoke(e);
		} finally {
			// This sits in finally, so a failing script is still recorded and its exception then
			// propagates unchanged; the title is passed through StringUtil.trim with a limit of
			// 400.
			String title = StringUtil.trim(String
					.format(ResManager.loadKDString("脚本ID【%1$s】，脚本标题【%2$s】", "ScriptProxyApplication_2", "isc-iscb-platform-core", new Object[0]), define.getId(), define.getTitle()), 400);
			IscConsumeInfo.recordOnce(start, e.getRuntime().getFlow(), title);
		}
	}

	@Override
	public void onAttachBreakpoint() {
		scriptApplication.onAttachBreakpoint();
	}

	@Override
	public void onDetachBreakpoint() {
		scriptApplication.onDetachBreakpoint();

	}

}
