/*
 * Turns the single map argument of an upload-and-bind script call into immutable fields: target
 * entity and record, entry row, attachment field, file name, app id, form id and file bytes.
 * Construction throws IscBizException for a non-map argument, a null file name, null or empty
 * content, or content above the configured maximum size. A fresh attachment uid is generated only
 * after all of these checks pass.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class EntryParams {
	private final String entityName;
	private final Object pk;
	private final String entryname;
	private final Object entrypk;
	private final String entryfield;
	private final String filename;
	private final String uid;
	private final String appid;
	private final String formId;
	private final byte[] content;

	/**
	 * Only args[0] is read; any further arguments are ignored.
	 */
	public EntryParams(Object[] args) {
		if (args[0] instanceof Map) {
			// Missing keys leave their fields null, except formId, which falls back to entityName
			// when its value converts to null. For example, a map with only entityName x yields
			// formId x.
			Map<String, Object> map = (Map<String, Object>)args[0];

			// 主实体编码
			entityName = D.s(map.get("entityName"));

			// 单据主键
			pk = map.get("entityPk");

			// 将主实体编码和单据主键传入FileUtil的checkExists方法校验主表数据是否存在
			FileUtil.checkExists(entityName, pk);

			// 单据体编码
			entryname = D.s(map.get("entryName"));
			// 单据行主键
			entrypk = map.get("entryPk");

			// 附件字段编码
			entryfield = D.s(map.get("entryField"));

			// 文件名
			filename = D.s(map.get("fileName"));

			// 应用ID
			appid = D.s(map.get("appId"));

			// 单据formId
			formId = D.s(map.get("formId")) == null ? entityName : D.s(map.get("formId"));

			if (filename == null) {
				throw new IscBizException(ResManager.loadKDString("uploadAndBindFile函数调用文件名不能为空", "EntryParams_0", "isc-iscb-platform-core"));
			}

			content = (byte[]) map.get("content");
			// Null and zero-length content are both rejected, so any accepted file has at least
			// one byte.
			if (content == null || content.length == 0) {
				throw new IscBizException(ResManager.loadKDString("附件内容为空，请检查传入的附件是否有误", "EntryParams_1", "isc-iscb-platform-core"));
			}
			// Content of exactly the maximum size is accepted; only larger content fails, and the
			// message reports both sizes.
			if (content.length > DataFileUtils.getMaxFileSize()) {
				throw new IscBizException(String.format(
						ResManager.loadKDString("文件大小超出限制，最大可上传文件大小为%1$s字节，当前文件大小%2$s字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。", "EntryParams_2", "isc-iscb-platform-core"),
						DataFileUtils.getMaxFileSize(), content.length));
			}
			// The uid is created last, so a failed validation never consumes one.
			uid = AttachmentServiceHelper.generateUid();
		} else {
			throw new IscBizException(String.format(ResManager.loadKDString("uploadAndBindFile3要求的参数为map类型", "EntryParams_4", "isc-iscb-platform-core"), args.length));
		}

	}

	public String getEntityName() {
		return entityName;
	}

	public Object getPk() {
		return pk;
	}

	public String getAppid() {
		return appid;
	}

	public String getFormId() {
		return formId;
	}

	public String getEntryname() {

		return entryname;
	}

	public Object getEntrypk() {
		return entrypk;
	}

	public String getEntryfield() {
		return entryfield;
	}

	public String getFilename() {
		return filename;
	}

	public String getUid() {
		return uid;
	}

	public byte[] getContent() {
		return content;
	}
}
