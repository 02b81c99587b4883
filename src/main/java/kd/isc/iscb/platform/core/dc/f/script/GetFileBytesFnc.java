package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 按文件地址取得文件内容（字节数组）：obj.getFileBytes(url)，地址如数据导出返回的文件地址
 */
public class GetFileBytesFnc implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String url = args.length > 1 ? D.s(args[1]) : null;
		if (url == null) {
			throw new IscBizException(ResManager.loadKDString("请传入文件地址。", "GetFileBytesFnc_0",
					"isc-iscb-platform-core"));
		}
		return DataFileOpenApi.getBytes(url, DataFileUtils.getMaxDataSize());
	}

	@Override
	public String name() {
		return "getFileBytes";
	}
}
