/*
 * Chooses which side opens the data connection for FTP transfers.
 */
package kd.isc.iscb.platform.core.connector.ftp.util;

/**
 * FTP数据连接模式：主动模式、被动模式
 */
public enum FtpMode {
	Active, Passive
}
