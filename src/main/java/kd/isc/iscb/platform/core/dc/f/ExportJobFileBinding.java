/*
 * Takes a finished export file and stores it as an attachment of an export job. bind either
 * uploads the file directly, or first zips it into a temp folder under user.home, uploads the zip
 * and then deletes the local zip. Each upload gets a new id-based storage path and a
 * bos_attachment record linked to the job on the export_files panel. The uploaded name is the
 * sanitized base name, a timestamp and an extension.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.IDService;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ExportJobFileBinding implements FileBinding {
	
	private Object jobId;
	private long maxFileSize;
	private String fileType;
	private String fileName;
	private boolean isCompress;
	/**
	 * Gives names a time stamp made only of digits, dashes and one underscore, with no colons.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
	public ExportJobFileBinding(Object jobId, String fileType, String fileName, long maxFileSize, boolean isCompress) {
		this.jobId = jobId;
		// Converts megabytes to bytes, so 10 becomes 10485760; maxFileSize() returns this value.
		this.maxFileSize = maxFileSize * 1024 * 1024;
		this.fileType = fileType;
		this.fileName = fileName;
		this.isCompress = isCompress;
	}
	
	@Override
	public void bind(File file) throws IOException {
		if (isCompress) {
			compressFileAndUploadToServer(file);
		} else {
			uploadToFileServer(file, getFileName(fileType));
		}
	}
	
	/**
	 * 压缩文件并上传到服务器
	 */
	private void compressFileAndUploadToServer(File file) {
		// The zip goes to user.home/downloads/temp, and that folder is created if it does not
		// exist yet.
		String zipPath = System.getProperty("user.home") + File.separator + "downloads" + File.separator + "temp";
		// 检查路径是否存在，不存在则创建
		FileUtil.checkFilePath(zipPath);
		String path = null;
		try {
			path = compressFile(file.getAbsolutePath(), zipPath, fileName);
			uploadToFileServer(new File(path), getFileName("zip"));
		} catch (IOException e) {
			throw new IscBizException(e);
		} finally {
			// 删除本地文件
			FileUtil.delete(path);
		}
	}

	@Override
	public long maxFileSize() {
		return maxFileSize;
	}
	
	private String getFileName(String fileType) {
		return FileUtil.replaceSpeChar(fileName) + "_" + dateFormat.format(new Date()) + "." + fileType;
	}
	
	/**
	 * 上传文件到服务器
	 */
	private void uploadToFileServer(File file, String fileName) throws IOException {
		// The stream is closed by try-with-resources after the upload. The attachment size is the
		// local file's length and its extension is this binding's file type.
		long randId = IDService.get().genLongId();
		String appId = "iscb";
		String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(),
				RequestContext.get().getAccountId(), appId, "isc_export_file_job", randId, fileName);
		try (InputStream input = new FileInputStream(file)) {
			FileItem fileItem = new FileItem(fileName, path, input);
			fileItem.setCreateNewFileWhenExists(true);

			String url = FileServiceFactory.getAttachmentFileService().upload(fileItem);

			DynamicObject attachment = DataFileUtils.assignAttachmentValue(randId, fileName, fileType, file.length(),
					url, ResManager.loadKDString("目标文件", "ExportJobFileBinding_0", "isc-iscb-platform-core"));
			attachment.set("fbilltype", "isc_export_file_job");
			attachment.set("fattachmentpanel", "export_files");
			attachment.set("finterid", jobId);
			attachment.set("fmodifymen", RequestContext.get().getUserId());
			attachment.set("fmodifytime", D.t(new Date()));

			SaveServiceHelper.save(new DynamicObject[] { attachment });
		}
	}
	
	/**
	 * 文件压缩为zip
	 * @param file 源文件路径
	 * @param zipPath 压缩后的文件路径
	 * @param zipName 压缩文件名称
	 * @return 返回压缩后的文件路径
	 */
 	private String compressFile(String file, String zipPath, String zipName) throws IOException {
		File zipFile = createZipFile(zipPath, zipName);
		try (FileOutputStream fos = new FileOutputStream(zipFile);
				ZipOutputStream zipOutputStream = new ZipOutputStream(fos);
				FileInputStream fileInputStream = new FileInputStream(file)) {

			// The zip has a single entry named after the last path segment of the source file, and
			// it is copied in 1 KB chunks.
			ZipEntry zipEntry = new ZipEntry(file.substring(file.lastIndexOf(File.separator) + 1));
			zipOutputStream.putNextEntry(zipEntry);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = fileInputStream.read(buffer)) > 0) {
				zipOutputStream.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// 压缩失败删除文件
			FileUtil.delete(zipFile.getAbsolutePath());
			throw e;
		}
		return zipFile.getAbsolutePath();
	}

	private File createZipFile(String path, String zipName) throws IOException {
		File zipFile = new File(path + File.separator + zipName + ".zip");
		// 父目录不存在则创建
		if (!zipFile.getParentFile().exists()) {
			zipFile.getParentFile().mkdirs();
		}
		// createNewFile returns false when the file already exists, so a leftover zip with the
		// same name makes the export throw instead of overwriting it.
		boolean created = zipFile.createNewFile();
		if (!created) {
			throw new IscBizException(String.format(ResManager.loadKDString("zip文件%s已存在!", "ExportJobFileBinding_3", "isc-iscb-platform-core"), zipFile.getAbsolutePath()));
		}
		return zipFile;
	}
}
