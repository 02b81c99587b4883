/*
 * Holds the details of one FTP directory entry, copied from a FtpDirEntry or given directly, and
 * turns them into an ordered map for scripts. Only the file name can change after construction.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import sun.net.ftp.FtpDirEntry;

/**
 * FTP目录下的一个文件或目录
 */
public class FtpFile {

	private String fileName;
	private final long size;
	private final String user;
	private final String group;
	private final Date lastModified;
	private final FtpDirEntry.Type type;

	/**
	 * Delegates to the full constructor, copying name, size, user, group, modification time and
	 * type from the entry.
	 */
	public FtpFile(FtpDirEntry entry) {
		this(entry.getName(), entry.getSize(), entry.getUser(), entry.getGroup(), entry.getLastModified(),
				entry.getType());
	}

	public FtpFile(String fileName, long size, String user, String group, Date lastModified, FtpDirEntry.Type type) {
		this.fileName = fileName;
		this.size = size;
		this.user = user;
		this.group = group;
		this.lastModified = lastModified;
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public FtpDirEntry.Type getType() {
		return type;
	}

	/**
	 * 供脚本使用的文件信息：name、type（FILE/DIR）、size、user、group、lastModified
	 */
	public Map<String, Object> toMap() {
		// LinkedHashMap keeps insertion order, so scripts see name first and lastModified last; a
		// capacity of 8 fits the six entries.
		Map<String, Object> map = new LinkedHashMap<String, Object>(8);
		map.put("name", fileName);
		// A missing type is written as null instead of failing; otherwise the enum constant's name
		// is used.
		map.put("type", type == null ? null : type.name());
		map.put("size", size);
		map.put("user", user);
		map.put("group", group);
		map.put("lastModified", lastModified);
		return map;
	}

	@Override
	public String toString() {
		// Only the name is printed, so entries appear as plain file names when logged or joined.
		return fileName;
	}
}
