/*
 * Validates and holds the five positional arguments of an upload-and-bind call: entity name,
 * primary key, field key, file name and content. All checks run in the constructor and every field
 * is final. As a result, an instance always names an existing record and carries non-empty content
 * within the size limit and a non-null file name.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Params {

	private final String entityName;
	private final Object pk;
	private final String field;
	private final String filename;
	private final String uid;
	private final byte[] content;

	public String getEntityName() {
		return this.entityName;
	}

	public Object getPk() {
		return this.pk;
	}

	public String getField() {
		return this.field;
	}

	public String getFilename() {
		return this.filename;
	}

	public byte[] getContent() {
		return this.content;
	}

	public String getUid() {
		return this.uid;
	}

	public Params(Object[] args) {
		if (args.length != 5) {
			throw new IscBizException(String.format(ResManager.loadKDString("uploadAndBindFile要求的参数为5个，实际传入%s个", "Params_8",
					"isc-iscb-platform-core", new Object[0]), new Object[] { Integer.valueOf(args.length) }));
		}

		this.entityName = D.s(args[0]);
		this.pk = args[1];

		// The existence check queries the database and runs before the content checks. A wrong key
		// is therefore reported even when the content is also invalid.
		FileUtil.checkExists(this.entityName, this.pk);

		this.content = (byte[]) (byte[]) args[4];
		if ((this.content == null) || (this.content.length == 0)) {
			throw new IscBizException(ResManager.loadKDString("附件内容为空，请检查函数的第5个参数值是否有误", "Params_2", "isc-iscb-platform-core",
					new Object[0]));
		}

		if (this.content.length > DataFileUtils.getMaxFileSize()) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"文件大小超出限制，最大可上传文件大小为%1$s字节，当前文件大小%2$s字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。", "Params_10",
					"isc-iscb-platform-core", new Object[0]),
					new Object[] { Long.valueOf(DataFileUtils.getMaxFileSize()), Integer.valueOf(content.length) }));
		}

		// The field is not validated here. FileUtil.bindFile uses it to choose between the panel
		// route and the field route.
		this.field = D.s(args[2]);

		this.filename = D.s(args[3]);
		if (this.filename == null) {
			throw new IscBizException(ResManager.loadKDString("uploadAndBindFile函数调用文件名不能为空", "Params_7", "isc-iscb-platform-core",
					new Object[0]));
		}

		// Each instance gets a new uid, which is stored on the attachment and returned to the
		// script.
		this.uid = AttachmentServiceHelper.generateUid();
	}
}
