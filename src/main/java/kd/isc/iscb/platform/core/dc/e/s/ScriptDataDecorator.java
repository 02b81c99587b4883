/*
 * Runs the user's source-data script against one row, exposing the row itself as src so the script
 * changes it in place. The script also gets the filter parameters, the source connection and
 * service invoker, and helper objects. Elapsed time is recorded per schema even when the script
 * throws.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.consume.ConsumeUtil;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.e.DataCopyDebugger;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.e.ServiceInvoker;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.debugger.InlineScriptDebuggerAction;
import kd.isc.iscb.util.script.Script;

public class ScriptDataDecorator implements SourceDataDecorator {
	
	@Override
	public void registerLine(DataCopyParam param) {
		DataCopyDebugger.registerLine(param, "src_script", ResManager.loadKDString("来源数据处理脚本", "ScriptDataDecorator_2", "isc-iscb-platform-core"),
				new InlineScriptDebuggerAction(param.getReaderScript().getProgram()));
	}

	@Override
	public void decorate(Map<String, Object> data, DataCopyProvider param) {
		DataCopyDebugger.trap(param, "src_script", data, null);
		Script script = param.getReaderScript();
		Map<String, Object> ctx = new LinkedHashMap<String, Object>();
		ctx.put("src", data);
		ctx.put("params", param.getFilterParams());
		// Target-side bindings exist only for DataCopyParam, so with other providers the script
		// sees no $tar or $tar_service.
		if(param instanceof DataCopyParam) {
			ConnectionWrapper tar = ((DataCopyParam)param).getTargetConnection();
			ctx.put("$tar", tar);
			ctx.put("$tar_service", new ServiceInvoker(tar, null));
		}
		ConnectionWrapper cn = param.getSourceConnection();
		ctx.put("$src", cn);
		ctx.put("$service", new ServiceInvoker(cn, null));
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());
		long start = System.currentTimeMillis();
		try {
			script.eval(ctx);
			// A default ignore reason is filled in only when the script marked the row ignored
			// without giving its own reason.
			if (MarkedReader.isIgnored(data) && !data.containsKey("#_IGNORE_REASON")) {
				data.put("#_IGNORE_REASON",
						ResManager.loadKDString("“高级设置 - 来源数据处理脚本”设置忽略标志", "ScriptDataDecorator_0", "isc-iscb-platform-core"));
			}
		} finally {
			// Runs in finally so a failing script still has its elapsed time recorded.
			String title = ConsumeUtil.innerGetTitle(param.getSchema(), "reader_script", ResManager.loadKDString("【来源数据处理脚本】：", "ScriptDataDecorator_1", "isc-iscb-platform-core"));
			IscConsumeInfo.recordOnce(start, param.getSchema(), title);
		}
	}

}
