/*
 * Script function removeByAttachUid removes attachment-field entries through
 * AttachmentFieldServiceHelper.removeAttachments. The entity number and field name come from the
 * first two arguments as strings, and the third must be a Map, passed on unchanged. Any failure is
 * rethrown as IscBizException with the function name and cascaded cause, and the result is null.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.field;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

public class RemoveByAttachUid implements NativeFunction {

	@Override
	public String name() {
		return "removeByAttachUid";
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The first two arguments are read before the try, so a call with fewer than two arguments
		// fails without the wrapping below.
		String entitNumber = D.s(args[0]);
		String attachmentFieldName = D.s(args[1]);
		try {
			if (args[2] instanceof Map) {
				Map<String, Object> objMap = (Map<String, Object>) args[2];
				AttachmentFieldServiceHelper.removeAttachments(entitNumber, attachmentFieldName, objMap);
			} else {
				throw new IscBizException(
						String.format(ResManager.loadKDString("脚本函数%s第三个参数需要的类型为map", "RemoveByAttachUid_3", "isc-iscb-platform-core"), name()));
			}
		} catch (Exception e) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("脚本函数%1$s调用AttachmentFieldServiceHelper.removeAttachments出现失败，原因：%2$s"
							,"RemoveByAttachUid_4","isc-iscb-platform-core"),
							name(), StringUtil.getCascadeMessage(e)),
					e);
		}
		return null;
	}

}
