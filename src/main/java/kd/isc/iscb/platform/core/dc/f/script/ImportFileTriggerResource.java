/*
 * Exposes a data-file import task to scripts as a callable function. eval captures the task object
 * and returns a DataFileFunction. Its call checks the file bytes and starts an asynchronous import
 * for that task, returning the result of asyncImport.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 导入文件函数
 *
 */
public class ImportFileTriggerResource extends Resource {

	public ImportFileTriggerResource(ResourceCategory category, long dataGrooveId, String billno, String name) {
		super(category, dataGrooveId, billno, name);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		DynamicObject trigger = getDynamicObject();
		return new DataFileFunction() {

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				DynamicObject trigger = getDynamicObject();
				String fileName = null;
				// The file name is optional. With a single argument it stays null and is passed on
				// as null.
				if (args.length > 1) {
					fileName = D.s(args[1]);
				}
				// The type is checked before the size, so the cast below cannot fail.
				if (!(args[0] instanceof byte[])) {
					throw DataFileError.DATA_FILE_ARGUMENT_ERR.create("1", ResManager.loadKDString("byte数组", "ImportFileTriggerResource_0", "isc-iscb-platform-core", new Object[0]));
				}
				// Content exactly at the limit is accepted.
				if (((byte[]) (byte[]) args[0]).length > DataFileUtils.getMaxFileSize()) {
					throw new IscBizException(String.format(ResManager.loadKDString(
							"文件大小超出限制，最大可导入文件大小为%s字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。", "ImportFileTriggerResource_5", "isc-iscb-platform-core", new Object[0]),
							DataFileUtils.getMaxFileSize()));
				}

				return DataFileOpenApi.asyncImport(trigger, args[0], fileName, DataFileUtils.InitType.FUNC);
			}

			public String name() {
				return ImportFileTriggerResource.class.getName();
			}

			// Returns the captured task, which lets getState resolve the job form from this
			// function.
			public DynamicObject getDynamicObject() {
				return trigger;
			}
		};
	}
}
