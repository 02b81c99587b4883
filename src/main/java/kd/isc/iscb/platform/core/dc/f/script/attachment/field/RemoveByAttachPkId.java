/*
 * Script function removeByAttachPkId removes attachment-field entries by primary key. It reads the
 * entity number and field name as strings and requires the third argument to be a List, whose
 * elements go to AttachmentFieldServiceHelper as an array. Any failure surfaces as
 * IscBizException, and the result is null.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.field;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

public class RemoveByAttachPkId implements NativeFunction {

	@Override
	public String name() {
		return "removeByAttachPkId";
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String entitNumber = D.s(args[0]);
		String attachmentFieldName = D.s(args[1]);
		try {
			if (args[2] instanceof List) {
				List<Object> objList = (List<Object>) args[2];
				AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(entitNumber, attachmentFieldName, objList.toArray());
			} else {
				// This type error is caught by the catch below and wrapped again, so the caller
				// sees it inside the call-failure message.
				throw new IscBizException(String.format(
						ResManager.loadKDString("脚本函数%s第三个参数需要的类型为List", "RemoveByAttachPkId_3", "isc-iscb-platform-core"), name()));
			}
		} catch (Exception e) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("脚本函数%1$s调用AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds出现失败，原因：%2$s",
							"RemoveByAttachPkId_4", "isc-iscb-platform-core"), name(), StringUtil.getCascadeMessage(e)),
					e);
		}
		return null;
	}

}
