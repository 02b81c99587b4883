/*
 * Script function removeAllByBillId converts the first argument to a form id string and passes it,
 * with the second argument unconverted, to the two-argument AttachmentServiceHelper.remove. Any
 * failure is rethrown as IscBizException carrying the function name and cascaded message, and the
 * result is null.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.panel;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

public class RemoveAllByBillId implements NativeFunction {

	@Override
	public String name() {
		return "removeAllByBillId";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String formId = D.s(args[0]);
		try {
			AttachmentServiceHelper.remove(formId, args[1]);
		} catch (Exception e) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("脚本函数%1$s调用AttachmentServiceHelper.remove出现失败，原因：%2$s", "RemoveAllByBillId_2", "isc-iscb-platform-core"), name(),
							StringUtil.getCascadeMessage(e)),
					e);
		}
		return null;
	}

}
