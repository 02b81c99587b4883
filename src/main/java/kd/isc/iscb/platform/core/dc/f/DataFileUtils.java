/*
 * Helpers for data-file import and export jobs. createDataFileJob does nothing and returns null if
 * the trigger already has a job in state "R". Otherwise it builds and saves a job record and then
 * reloads it. Attachment helpers build bos_attachment records and upload streams to the attachment
 * file service under tenant and account scoped paths. The field maps handed to writers and
 * templates come from the schema's "fields" collection, and dotted names go to
 * ExportDataFileSchema.addEntryProperty. Size limits are read from a JVM property, then an
 * environment variable, then a default; read adds up the size of each row and throws once the
 * total passes the limit.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.f.e.ExportDataFileSchema;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;

public class DataFileUtils {

	/**
	 * toString returns the localized label, and generateExecutionName puts it in brackets in front
	 * of the trigger name when no job name is given.
	 */
	public static enum InitType {
		// 定时触发
		TIMER(new MultiLangEnumBridge("定时", "DataFileUtils_0", "isc-iscb-platform-core")),
		// 人工操作
		MANUAL(new MultiLangEnumBridge("人工", "DataFileUtils_1", "isc-iscb-platform-core")),
		// 脚本执行
		FUNC(new MultiLangEnumBridge("脚本", "DataFileUtils_2", "isc-iscb-platform-core")),
		// 微服务内执行
		MICRO_SERVICE(new MultiLangEnumBridge("微服务", "DataFileUtils_3", "isc-iscb-platform-core"));

		private MultiLangEnumBridge description;

		private InitType(MultiLangEnumBridge description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description.loadKDString();
		}
	}

	public static enum EntityType {
		// 文件元信息
		ISC_METADATA_SCHEMA,
		// 数据同步任务
		ISC_DATA_COPY,
		// 数据同步触发器配置项
		ISC_DATA_COPY_TRIGGER
	}
	
	/**
	 * Passes a null job name, so the name is built from the init type and the trigger's name.
	 */
	public static DynamicObject createDataFileJob(DynamicObject trigger, Map<String, Object> params, InitType type, DataFileAction action) {
		return createDataFileJob(null, trigger, params, type, action);
	}
	/**
	 * 创建文件同步任务
	 */
	public static DynamicObject createDataFileJob(String jobName, DynamicObject trigger, Map<String, Object> params, InitType type, DataFileAction action) {
		// Returns null instead of throwing when a job for this trigger is in state "R", so callers
		// must handle a null job.
		if (hasRunningJob(trigger.getPkValue(), action)) return null;
		// A trigger whose enable flag is not set is rejected only while
		// AppParameterServiceHelper.isEnableControl() is true; otherwise it still runs.
		if (!D.x(trigger.get("enable")) && AppParameterServiceHelper.isEnableControl()) {
			throw new IscBizException(String.format(ResManager.loadKDString("任务（%s）未启用，禁止执行。", "DataFileUtils_4", "isc-iscb-platform-core"), trigger.get("number")));
		}
		DynamicObject job = BusinessDataServiceHelper.newDynamicObject(action.getJobFormId());
		// The id is set by hand so the primary key is known before the save, and the reload below
		// uses it.
		long id = IDService.get().genLongId();
		String number = DataCopyTask.generateExecutionNumber(trigger);
		job.set("id", id);
		job.set("number", number);
		job.set("name", generateExecutionName(jobName, trigger, type));
		job.set("trigger", trigger);
		job.set("file_schema", trigger.get("file_schema"));
		job.set("filetype", trigger.getDynamicObject("file_schema").get("filetype"));
		// The job starts in state 'C', not the 'R' that hasRunningJob looks for, so a job that has
		// just been created does not block the next call; both counts start at -1.
		job.set("state", 'C');
		job.set("total_count", -1);
		job.set("ignored_count", -1);
		job.set("creator", RequestContext.get().getUserId());
		job.set("createtime", new Timestamp(System.currentTimeMillis()));

		// Only export jobs get a parameter entry, built by DataCopyTask.createParams from the
		// trigger and the passed params.
		if (DataFileAction.EXPORT == action) {
			job.set("params_entryentity", DataCopyTask.createParams(trigger, job, params));
		}

		SaveServiceHelper.save(new DynamicObject[] { job });
		// Returns a copy freshly loaded from storage by the id set above, not the in-memory object
		// that was saved.
		return BusinessDataServiceHelper.loadSingle(job.getPkValue(), action.getJobFormId());
	}

	public static boolean hasRunningJob(Object triggerId, DataFileAction action) {
		// Any job of this action's form that has this trigger and state "R" counts; only its id
		// field is loaded.
		QFilter qfilter = new QFilter("trigger", "=", triggerId)
				.and(new QFilter("state", "=", "R"));
		DynamicObject job = BusinessDataServiceHelper.loadSingle(action.getJobFormId(), "id", new QFilter[] { qfilter });
		return job != null;
	}

	/**
	 * 生成单据名称
	 */
	private static String generateExecutionName(String jobName, DynamicObject trigger,  DataFileUtils.InitType type) {
		// With no job name, type MANUAL and trigger name "Orders", the result is "[" + MANUAL's
		// label + "]Orders".
		String name = jobName == null ? "[" + type + "]" + D.s(trigger.get("name")) : jobName;
		// A name longer than 50 characters keeps its first 48 and gets "..", so the result is
		// exactly 50 long.
		if (name.length() > 50) {
			name = name.substring(0, 48) + "..";
		}
		return name;
	}
	
	/**
	 * 获得主键字段
	 */
	public static String getPrimaryKey(DynamicObject metaData) {
		String pk = null;
		// The first property flagged as primary key wins, and later flagged properties with a
		// different name are skipped; flags on a and then b return a, and no flag at all returns
		// null.
		for (DynamicObject item : metaData.getDynamicObjectCollection("prop_entryentity")) {
			if (item.getBoolean("is_primary_key")) {
				String field = D.s(item.get("prop_name"));
				if (pk != null && !field.equals(pk)) continue;
				pk = field;
			}
		}
		return pk;
	}
	
	/**
	 * Shared by every assignAttachmentValue call to make the 0–99 suffix of the attachment number.
	 */
	private static final SecureRandom random = new SecureRandom();
	public static void bindingAttachments(List<Map<String, String>> url_list, Object jobId) {
		
		// Each map must give file_name, file_type, file_size and upload_url; one attachment is
		// built per map and all of them are saved together in one call at the end.
		DynamicObject[] attachments = new DynamicObject[url_list.size()];
		for (int i = 0; i < url_list.size(); i++) {
			Map<String, String> urlMap = url_list.get(i);
			//唯一标识
			long randId = IDService.get().genLongId();
			//文件类型
			String fileType = trimStr(urlMap.get("file_type"));
			// The file type is cut to 30 characters by trimStr before it is stored as the
			// extension.
			DynamicObject attachment = assignAttachmentValue(randId, urlMap.get("file_name"), fileType,
					D.l(urlMap.get("file_size")), urlMap.get("upload_url"), ResManager.loadKDString("源文件", "DataFileUtils_5", "isc-iscb-platform-core"));
			
			// Links the attachment to the import job's import_file_pane panel through finterid.
			attachment.set("fbilltype", "isc_import_file_job");
			attachment.set("fattachmentpanel", "import_file_pane");
			attachment.set("finterid", jobId);
			attachment.set("fmodifymen", RequestContext.get().getUserId());
			attachment.set("fmodifytime", D.t(new Date()));
			attachments[i] = attachment;
		}
		SaveServiceHelper.save(attachments);
	}
	
	private static String trimStr(String type) {
		// A null or empty type is returned as it is; a 35-character type keeps its first 30
		// characters.
		if (StringUtils.isNotEmpty(type) && type.length() > 30) {
			return type.substring(0, 30);
		}
		return type;
	}
	
	/**
	 * 组装附件
	 */
	public static DynamicObject assignAttachmentValue(long attachId, String fileName, String fileType, long size,
			String url, String desc) {
		// Sets only the common attachment fields; callers add the bill type, panel, owner id and
		// modifier before saving.
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
		attachment.set("id", attachId);
		// The same file name is stored as both the attachment name and its alias.
		attachment.set("fattachmentname", fileName);
		attachment.set("faliasfilename", fileName);
		attachment.set("fextname", fileType);
		attachment.set("fattachmentsize", size);
		// Holds the value returned by the file-service upload, not a local path.
		attachment.set("ffileid", url);
		// The number has the form "rc-upload-" + current millis + "-" + a random value from 0 to
		// 99.
		attachment.set("fnumber", "rc-upload-" + System.currentTimeMillis() + "-" + random.nextInt(100));
		attachment.set("fcreatemen", RequestContext.get().getUserId());
		attachment.set("fcreatetime", D.t(new Date()));
		attachment.set("fdescription", desc);
		return attachment;
	}
	
	/**
	 * 
	 * 上传文件到服务器 
	 * @return 返回文件id
	 */
	public static String uploadFileToServer(InputStream input, String fileName) {
		// A new generated id goes into the storage path. Special characters are replaced only in
		// the path part, and the FileItem keeps the raw file name.
		long randId = IDService.get().genLongId();
		String appId = "iscb";
		String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(),
				RequestContext.get().getAccountId(), appId, "isc_import_file_job", randId, FileUtil.replaceSpeChar(fileName));
		
		FileItem fileItem = new FileItem(fileName, path, input);
		// Allows the upload to go ahead when a file already exists at that path; the upload's
		// return value is the method's result.
		fileItem.setCreateNewFileWhenExists(true);
		
		return FileServiceFactory.getAttachmentFileService().upload(fileItem);
	}
	
	/**
	 * 上传一份文件到文件服务器
	 * @param input 输入流（获取文件内容）
	 * @param destFileName 目标文件名
	 * @return 文件url
	 * */
	public static String uploadFileToServer(InputStream input ,String destFileName,String app,String formId,Object id){
		// Same as the overload above, but the app, form id and record id of the path come from the
		// caller instead of being fixed to the import job.
		String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(),
				RequestContext.get().getAccountId(), app, formId, id, FileUtil.replaceSpeChar(destFileName));
		FileItem fileItem = new FileItem(destFileName, path, input);
		fileItem.setCreateNewFileWhenExists(true);
		return FileServiceFactory.getAttachmentFileService().upload(fileItem);
	}

	/**
	 * 创建数据文件读取器
	 */
	@Deprecated
	public static DataFileReader createDataFileReader(DataFileSchema schema, DynamicObject job) throws Exception {
		DynamicObject trigger = schema.getTrigger();
		
		// The file type comes from the trigger's file schema, and the files are read from the
		// import job's attachments through ImportJobFileIterator.
		String fileType = trigger.getDynamicObject("file_schema").getString("filetype");

		FileIterator iter = new ImportJobFileIterator(job.getPkValue());

		return DataFileType.buildReader(fileType, iter);
	}

	@Deprecated
	public static DataFileWriter buildDataFileWriter(DataFileSchema schema, Object jobId) throws Exception {
		// 导出文件配置
		DynamicObject trigger = schema.getTrigger();
		// 导出文件属性配置
		DynamicObject fileSchema = schema.getFileschema();
		// 文件格式类型
		String fileType = fileSchema.getString("filetype");
		// 文件名称
		String name = fileSchema.getString("name");
		// 最大文件大小(M为单位)
		long maxFileSize = fileSchema.getLong("filesize");
		// 是否压缩
		boolean isCompress = trigger.getBoolean("compress");
		// 文件绑定
		FileBinding binding = new ExportJobFileBinding(jobId, fileType, name, maxFileSize, isCompress);
		// The file size read above is in megabytes; ExportJobFileBinding turns it into bytes.
		return DataFileType.buildWriter(fileType, schema.getFileschema().get("group_id"), binding, buildRequiredFields(fileSchema));
	}

	/**
	 * 搜集所有待写入的字段
	 */
	public static Map<String, Object> buildRequiredFields(DynamicObject fileSchema) {
		// LinkedHashMap keeps the schema's field order, which becomes the column order.
		LinkedHashMap<String, Object> requires = new LinkedHashMap<String, Object>();
		for (DynamicObject obj : fileSchema.getDynamicObjectCollection("fields")) {
			String src = D.s(obj.get("alias"));
			// 如果字段显示名称不填写的情况，默认使用字段标识作为字段显示名称
			if (src == null) {
				src = D.s(obj.get("field"));
			}
			// A plain name maps to 1, and putIfAbsent keeps its first position if it comes up
			// again. A dotted name such as "entry.qty" is split into ["entry","qty"] and nested by
			// addEntryProperty.
			if (src.indexOf('.') < 0) {
				requires.putIfAbsent(src, 1);
				continue;
			}
			String[] path = src.split("\\.");
			ExportDataFileSchema.addEntryProperty(requires, (String[]) path);
		}
		return requires;
	}
	
	/**
	 *  模板下载
	 *  @param view  视图
	 *  @param type  文件格式
	 *  @param fileSchema  文件格式配置属性对象
	 * */
	public static void downloadTemplate(IFormView view, DataFileType type, DynamicObject fileSchema) throws Exception{
		// The writer sends its committed output to the TemplateDownloader binding under the name
		// built by getName.
		FileTag fileTag = new FileTag(fileSchema.getString("group_id"));
		FileBinding binding = new TemplateDownloader(view, getName(fileSchema, type));
		DataFileWriter writer = null;
		try {
			writer = type.createWriter(binding, fileTag, buildRequiredFieldsForTemplate(fileSchema));
			writer.commit();
		} catch (Exception e) {
			// Any failure while creating or committing is wrapped as
			// DATA_FILE_DOWNLOAD_TEMPLATE_FIAL. The finally block closes the writer either way.
			throw DataFileError.DATA_FILE_DOWNLOAD_TEMPLATE_FIAL.wrap(e);
		} finally {
			DbUtil.close(writer);
		}
	}
	
	/**
	 * 搜集所有待写入的字段(下载模板用)
	 */
	private static Map<String, Object> buildRequiredFieldsForTemplate(DynamicObject fileSchema) {
		LinkedHashMap<String, Object> requires = new LinkedHashMap<String, Object>();
		for (DynamicObject obj : fileSchema.getDynamicObjectCollection("fields")) {
			String src = D.s(obj.get("alias"));
			// 如果字段显示名称不填写的情况，默认使用字段标识作为字段显示名称
			if (src == null) {
				src = D.s(obj.get("field"));
			}
			// Unlike buildRequiredFields, a field with neither an alias nor a field id is skipped
			// here.
			if (src == null) continue;
			if (src.indexOf('.') < 0) {
				requires.putIfAbsent(src, 1);
				continue;
			}
			String[] path = src.split("\\.");
			ExportDataFileSchema.addEntryProperty(requires, (String[]) path);
		}
		return requires;
	}
	
	private static String getName(DynamicObject fileSchema, DataFileType type) {
		String name = fileSchema.getString("name");
		String number = fileSchema.getString("number");
		// The DataFileType constant's name in lower case becomes the extension and fills the third
		// slot of the localized name pattern, after the schema name and number.
		String typeStr = type.name().toLowerCase();
		return String.format(ResManager.loadKDString("数据导入模板_%1$s_%2$s.%3$s", "DataFileUtils_6", "isc-iscb-platform-core"),
				name, number, typeStr);
	}
	
	/**
	 * 获得导入文件的最大尺寸
	 */
	public static long getMaxFileSize() {
		// 默认为5M
		return getSysProperty("ISC_MAX_FILE_SIZE", 5 * 1024 * 1024);
	}
	
	/**
	 * 获得导入文件的最大可读取数据量
	 */
	public static long getMaxDataSize() {
		// 默认为20M
		return getSysProperty("ISC_MAX_DATA_SIZE", 20 * 1024 * 1024);
	}
	
	private static long getSysProperty(String propName, long defaultVal) {
		// The JVM system property takes priority, and the environment variable of the same name is
		// read only when the property is absent.
		String size = System.getProperty(propName);
		if (size == null) size = System.getenv(propName);
		long MAX_FILE_SIZE = D.l(size);
		// A value that D.l turns into zero or less falls back to the default: 5242880 bytes for
		// files and 20971520 for data.
		if (MAX_FILE_SIZE <= 0) MAX_FILE_SIZE = defaultVal;
		return MAX_FILE_SIZE;
	}
	
	/**
	 * 计算并校验读取内容大小
	 */
	public static long calcSizeAndCheck(long readBytes, long maxDataSize, Object obj) {
		// Returns the new running total. A total equal to the limit passes; with a limit of 100, a
		// total of 90 and an object of 15, the new total is 105 and the call throws.
		readBytes += DbUtil.getObjectSize(obj);
		if (readBytes > maxDataSize) {
			throw new IscBizException(String.format(ResManager.loadKDString("导入文件的数据超出限制，最大可读取数据为%s字节，可联系系统管理员修改JVM系统参数ISC_MAX_DATA_SIZE的值（单位：字节），以调整最大限制。", "DataFileUtils_7", "isc-iscb-platform-core"), maxDataSize));
		}
		return readBytes;
	}
	
	/**
	 * 按行读取文件内容
	 */
	public static List<List<Object>> read(FileDirectReader reader) {
		try {
			long maxDataSize = DataFileUtils.getMaxDataSize();
			long readBytes = 0;
			List<List<Object>> res = new ArrayList<List<Object>>();
			List<Object> list = reader.readLine();
			while (list != null) {
				// The row is added before the size check, so the row that goes over the limit
				// causes the exception and the list built so far is never returned.
				res.add(list);
				readBytes = DataFileUtils.calcSizeAndCheck(readBytes, maxDataSize, list);
				list = reader.readLine();
			}
			return res;
		} finally {
			// The reader is closed whether reading ends normally or by the size exception.
			if (reader != null) reader.close();
		}
	}
	
	/**
	 * 写内容到文件中
	 */
	public static void write(FileDirectWriter writer, ListAsReader<List<Object>> reader) {
		try {
			List<Object> list = reader.read();
			// Lines are copied until the source returns null. commit runs only after every line is
			// written, so an exception skips the commit, but the finally block still closes the
			// writer.
			while (list != null) {
				writer.writeLine(list);
				list = reader.read();
			}
			writer.commit();
		} finally {
			if (writer != null) writer.close();
		}
	}
}
