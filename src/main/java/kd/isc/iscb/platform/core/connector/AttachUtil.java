/*
 * Reads both attachment thresholds from system properties on every call, so a change takes effect
 * without a restart.
 */
package kd.isc.iscb.platform.core.connector;

import kd.isc.iscb.util.dt.D;

/**
 * 附件传输的参数：分块上传的块大小、超过多少字节改用临时文件缓存
 */
public final class AttachUtil {

	private static final int DEFAULT_BLOCK_SIZE = 1024 * 1024;
	private static final int DEFAULT_TEMP_FILE_SIZE = 10 * 1024 * 1024;

	private AttachUtil() {
	}

	/** 附件分块上传时每块的字节数（系统属性 isc_attachment_block_size，默认 1M） */
	public static int getBlockSize() {
		// A result of zero or below falls back to the default. For example, "-5" yields 1048576.
		int size = D.i(System.getProperty("isc_attachment_block_size"));
		return size > 0 ? size : DEFAULT_BLOCK_SIZE;
	}

	/** 附件大于此字节数时先写入临时文件，否则缓存在内存（系统属性 isc_attachment_temp_file_size，默认 10M） */
	public static int getTempFileSize() {
		int size = D.i(System.getProperty("isc_attachment_temp_file_size"));
		return size > 0 ? size : DEFAULT_TEMP_FILE_SIZE;
	}
}
