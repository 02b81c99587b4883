package kd.isc.iscb.platform.core.connector.ftp.util;

/**
 * FTP文件内容的读取方式：BIN 按字节数组读取，TXT 按指定编码读取为文本
 */
public enum FileType {
	/**
	 * Decides whether FtpConnector.get returns byte[] (BIN) or String (TXT).
	 */
	BIN, TXT
}
