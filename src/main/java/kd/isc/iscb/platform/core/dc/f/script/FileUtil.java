/*
 * Uploads bytes supplied by a script to the file server and attaches the file to an existing
 * business record. A caller builds Params, uploads to get a URL, generates an id, then calls
 * bindFile, which either writes an attachment-panel record or adds an attachment to a field on the
 * bill. Both routes save the attachment under that same id and store the Params uid on it.
 * Failures are rethrown as IscBizException naming the function, or the file and the field.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class FileUtil {
	/**
	 * Uploading comes first because its URL is written into the attachment. The id is generated
	 * here so the same value reaches both the saved attachment and the returned map of url, id and
	 * uid.
	 */
	public static Map<String, Object> uploadAndBindFile(String funcName, Object[] args) {
		Params ps = new Params(args);
		String url = uploadFileToServer(funcName, ps);

		long id = IDService.get().genLongId();
		bindFile(ps, url, id);
		Map<String, Object> fileInfo = new HashMap<>(2);
		fileInfo.put("url", url);
		fileInfo.put("id", id);
		fileInfo.put("uid", ps.getUid());
		return fileInfo;
	}

	/**
	 * A field key found among the entity's attachment panel keys takes the panel route. Any other
	 * key, such as a business field or a child-table field, takes the field route.
	 */
	public static void bindFile(Params params, String url, long id) {
		List<String> keys = AttachmentUtil.getAttachmentPanelKeys(params.getEntityName());
		if (keys.contains(params.getField())) {
			// 主表的简单附件字段，最终会被写入附件选项卡
			bindPanel(params, url, id);
		} else {
			// 业务字段或者子表字段
			bindField(params, url, id);
		}
	}

	public static void bindPanel(Params ps, String url, long id) {
		try {
			attachToPanel(ps, url, id);
		} catch (Exception e) {
			throw new IscBizException(
					String.format(ResManager.loadKDString("文件(%1$s)绑定附件面板(%2$s)失败", "FileUtil_9",
							"isc-iscb-platform-core", new Object[0]), ps.getFilename(), ps.getField()),
					e);
		}
	}

	/**
	 * attachToField must save the attachment before setAttachmentRef runs, because that method
	 * reloads it by id. The bill is saved last, only after its new row has been added.
	 */
	public static void bindField(Params ps, String url, long id) {
		try {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(ps.getPk(), ps.getEntityName());
			attachToField(ps, url, id);
			setAttachmentRef(bill, id, ps.getField());

			ConnectorUtil.save(bill);
		} catch (Exception e) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("文件(%1$s)绑定附件字段(%2$s)失败", "FileUtil_10", "isc-iscb-platform-core",
							new Object[0]),
					ps.getFilename(), ps.getField()),
					e);
		}
	}

	/**
	 * The stream is closed by try-with-resources. An IOException from the upload becomes an
	 * IscBizException naming funcName.
	 */
	public static String uploadFileToServer(String funcName, Params ps) {
		try (InputStream content = new ByteArrayInputStream(ps.getContent())) {
			return DataFileUtils.uploadFileToServer(content, ps.getFilename());
		} catch (IOException e) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("函数%s将字节数据持久化到文件服务器失败。", "FileUtil_11", "isc-iscb-platform-core",
							new Object[0]),
					funcName),
					e);
		}
	}

	/**
	 * Same as the Params overload, but also forwards appId, formId and billid to DataFileUtils.
	 */
	public static String uploadFileToServer(String funcName, byte[] data, String fileName, String appId, String formId, Object billid) {
		try (InputStream value = new ByteArrayInputStream(data)) {
			return DataFileUtils.uploadFileToServer(value, fileName, appId, formId, billid);
		} catch (IOException e) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("函数%s将字节数据持久化到文件服务器失败。", "FileUtil_11", "isc-iscb-platform-core",
							new Object[0]),
					funcName),
					e);
		}
	}

	/**
	 * Appends one row to the multi-row property, whose row type must contain the basedata property
	 * fbasedataid. The row points to the attachment loaded by attachId, so that attachment must
	 * already be saved. Existing rows are kept, so binding twice adds two rows. The bill itself is
	 * not saved here.
	 */
	public static void setAttachmentRef(DynamicObject bill, long attachId, String property) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(property);
		BasedataProp bdProp = (BasedataProp) rows.getDynamicObjectType().getProperties().get("fbasedataid");
		BasedataEntityType refType = (BasedataEntityType) bdProp.getComplexType();
		DynamicObject attach = BusinessDataServiceHelper.loadSingle(attachId, refType);

		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		bdProp.setValue(row, attach);
		rows.add(row);
	}

	/**
	 * Ties the panel record to the bill through the bill type, the panel key and the primary key.
	 * It stores the byte length, the URL, the current user and time, and the uid as fnumber, so
	 * the uid returned to the script matches this record.
	 */
	public static void attachToPanel(Params ps, String url, long id) {
		DynamicObject attachment = DataFileUtils.assignAttachmentValue(id, ps.getFilename(), parseFileType(ps.getFilename()), ps.getContent().length, url, "");

		attachment.set("fbilltype", ps.getEntityName());
		attachment.set("fattachmentpanel", ps.getField());
		attachment.set("finterid", ps.getPk());

		attachment.set("fmodifymen", RequestContext.get().getCurrUserId());
		attachment.set("fmodifytime", D.t(new Date()));
		attachment.set("fnumber", ps.getUid());

		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}

	/**
	 * Saves a standalone bd_attachment under the given id, with a new random number on each call.
	 * The bill row pointing to it is added afterwards by setAttachmentRef.
	 */
	public static void attachToField(Params params, String url, long id) {
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
		attachment.set("id", id);
		attachment.set("name", params.getFilename());
		attachment.set("status", "B");
		attachment.set("size", params.getContent().length);
		attachment.set("url", url);
		attachment.set("type", parseFileType(params.getFilename()));
		attachment.set("uid", params.getUid());
		attachment.set("creator", RequestContext.get().getCurrUserId());
		attachment.set("createtime", D.t(new Date()));
		attachment.set("tempfile", "1");
		attachment.set("number", UUID.randomUUID().toString());
		attachment.set("description", "");
		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}

	/**
	 * Returns the text after the last dot, cut to 30 characters. For example, "report.tar.gz"
	 * gives "gz", while "README" and "a." both give "".
	 */
	public static String parseFileType(String fileName) {
		int pos = fileName.lastIndexOf('.');
		if (pos < 0) {
			return "";
		}
		String type = fileName.substring(pos + 1);

		if (StringUtils.isNotEmpty(type) && type.length() > 30) {
			return type.substring(0, 30);
		}

		return type;
	}

	/**
	 * Throws with the entity name and key in the message when no record of entityName has that
	 * primary key.
	 */
	public static void checkExists(String entityName, Object pk) {
		if (!QueryServiceHelper.exists(entityName, pk)) {
			throw new IscBizException(String.format(ResManager.loadKDString("要绑定的单据id在系统中不存在，请检查数据 %1$s(%2$s)", "FileUtil_12",
					"isc-iscb-platform-core", new Object[0]), entityName, D.s(pk)));
		}
	}

	/**
	 * Checks the map form of the arguments in this order: content present and non-empty, content
	 * within the size limit, then fileName, appId and formId present. The first check that fails
	 * throws.
	 */
	public static void checkParams(String funcName, Map<String, Object> params) {
		byte[] content = (byte[]) (byte[]) params.get("content");
		if ((content == null) || (content.length == 0)) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("%s函数上传附件内容为空，请检查函数的入参", "FileUtil_14", "isc-iscb-platform-core",
							new Object[0]),
					new Object[] { funcName }));
		}

		// Content of exactly the maximum size passes, while one byte more is rejected. The message
		// reports both the limit and the actual size.
		if (content.length > DataFileUtils.getMaxFileSize()) {
			throw new IscBizException(String.format(ResManager.loadKDString(
					"文件大小超出限制，最大可上传文件大小为%1$s字节，当前文件大小%2$s字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。",
					"Params_10", "isc-iscb-platform-core", new Object[0]),
					new Object[] { Long.valueOf(DataFileUtils.getMaxFileSize()), Integer.valueOf(content.length) }));
		}

		String fileName = D.s(params.get("fileName"));
		if (fileName == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("%s函数调用文件名不能为空", "FileUtil_15",
					"isc-iscb-platform-core", new Object[0]), new Object[] { funcName }));
		}

		String appId = D.s(params.get("appId"));
		if (appId == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("%s函数上传附件appId不能为空", "FileUtil_16",
					"isc-iscb-platform-core", new Object[0]), new Object[] { funcName }));
		}

		String formId = D.s(params.get("formId"));
		if (formId == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("%s函数上传附件formId不能为空", "FileUtil_17",
					"isc-iscb-platform-core", new Object[0]), new Object[] { funcName }));
		}
	}
}
