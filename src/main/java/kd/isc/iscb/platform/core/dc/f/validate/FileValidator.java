/*
 * Base for upload validators. validate(String) opens the stored file from the attachment file
 * service and passes the stream to the format-specific validate(InputStream), returning whether
 * the file's tag suits fileTag.
 */
package kd.isc.iscb.platform.core.dc.f.validate;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;

/**
 * 导入前校验文件：文件中的系统标识须与目标系统匹配
 */
public abstract class FileValidator {

	protected final FileTag fileTag;

	protected FileValidator(FileTag fileTag) {
		this.fileTag = fileTag;
	}

	/**
	 * 校验上传到文件服务器的文件，不匹配时抛出异常
	 */
	public boolean validate(String fileUrl) throws Exception {
		// The stream is closed here, so subclasses need not close it.
		try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
			return validate(in);
		}
	}

	protected abstract boolean validate(InputStream in) throws IOException;
}
