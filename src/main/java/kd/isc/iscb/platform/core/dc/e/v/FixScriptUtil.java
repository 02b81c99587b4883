/*
 * Takes the body of a <%...%> fixed-value script and compiles it. Without a transformer it is
 * compiled as a simple script; with one it uses the transformer's mapping script context. Any
 * other format raises a business exception.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class FixScriptUtil {
	/**
	 * 编译<%xxx%>形式的脚本，param为空时按简单脚本编译
	 */
	public static Script parseScript(String expr, DataCopyTransformer param) {
		if (expr.startsWith("<%") && expr.endsWith("%>")) {
			int start = expr.indexOf("<%");
			int end = expr.lastIndexOf("%>");
			// The body lies between the first "<%" and the last "%>", so "<%a+1%>" gives "a+1".
			String scriptStr = expr.substring(start + 2, end);
			if (param == null) {
				return Script.compileSimpleScript(scriptStr);
			} else {
				return IscScript.compile(scriptStr, param.getMappingScriptContext());
			}
		} else {
			throw new IscBizException(ResManager.loadKDString("固定值脚本格式为<%xxx%>", "FixScriptUtil_0", "isc-iscb-platform-core", new Object[0]));
		}
	}	
}
