/*
 * Runs FTP file operations on an already connected commons-net FTPClient. Listings become FtpFile
 * objects, and refused commands become IscFtpException carrying the server's reply text. mkdir and
 * exists build on existsDirectory, which probes a directory by changing into it and then returns
 * to the previous working directory, so the caller's working directory is kept. readFileContent
 * finishes the transfer itself by closing the stream and calling completePendingCommand before
 * returning.
 */
package kd.isc.iscb.platform.core.connector.apacheftp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.connector.sunftp.FtpFile;
import kd.isc.iscb.platform.core.connector.sunftp.FtpUtil;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import sun.net.ftp.FtpDirEntry;

/**
 * 基于 apache commons-net 的FTP文件操作
 */
final class ApacheFtpUtil {

	private static final String SLASH = "/";

	private ApacheFtpUtil() {
	}

	public static List<FtpFile> list(FTPClient client, String dirPath) throws IOException {
		FTPFile[] files = client.listFiles(dirPath);
		List<FtpFile> result = new ArrayList<FtpFile>(files.length);
		for (FTPFile f : files) {
			if (f == null) {
				continue;
			}
			// Directories take precedence over links. Anything that is neither is treated as a
			// plain file.
			FtpDirEntry.Type type = f.isDirectory() ? FtpDirEntry.Type.DIR
					: f.isSymbolicLink() ? FtpDirEntry.Type.LINK : FtpDirEntry.Type.FILE;
			// A listing entry may have no timestamp, and that is passed on as null.
			result.add(new FtpFile(f.getName(), f.getSize(), f.getUser(), f.getGroup(),
					f.getTimestamp() == null ? null : f.getTimestamp().getTime(), type));
		}
		return result;
	}

	public static void deleteFile(FTPClient client, String path) throws IOException {
		if (!client.deleteFile(path)) {
			throw new IscFtpException(client.getReplyString());
		}
	}

	/**
	 * 读取文件内容：二进制类型返回 byte[]，否则按编码返回 String
	 */
	public static Object readFileContent(FTPClient client, PathInfo pathInfo, String fileName, long restartOffset)
			throws IOException {
		// The offset applies to the next retrieve, so reading resumes from that byte, and 0 reads
		// from the start.
		client.setRestartOffset(restartOffset);
		// The directory path and file name are joined without a separator, so the directory path
		// must already end with a slash.
		InputStream in = client.retrieveFileStream(pathInfo.getDirPath() + fileName);
		if (in == null) {
			// A null stream means the server refused the transfer, and its reply explains why.
			throw new IscFtpException(client.getReplyString());
		}
		Object content;
		try {
			if (pathInfo.getFileType() == FileType.BIN) {
				content = FtpUtil.readBytes(in);
			} else {
				content = FtpUtil.readString(pathInfo.getCharset(), in);
			}
		} finally {
			// The stream is closed before completePendingCommand because the transfer reply
			// arrives only after the data connection ends.
			in.close();
		}
		if (!client.completePendingCommand()) {
			throw new IscFtpException(client.getReplyString());
		}
		return content;
	}

	/**
	 * 级联创建目录（已存在的跳过）
	 */
	public static void mkdir(FTPClient client, String dirPath) throws IOException {
		// The working directory is restored in finally, even when creating a directory fails part
		// way.
		String home = client.printWorkingDirectory();
		try {
			// Example: "/a/b/" checks "/a", then "/a/b". Empty pieces from leading, doubled or
			// trailing slashes are skipped, and a relative path stays relative to the working
			// directory.
			StringBuilder path = new StringBuilder(dirPath.startsWith(SLASH) ? SLASH : "");
			for (String dir : dirPath.split(SLASH)) {
				if (StringUtil.isEmpty(dir)) {
					continue;
				}
				path.append(dir);
				if (!existsDirectory(client, path.toString()) && !client.makeDirectory(path.toString())) {
					throw new IscFtpException(String.format(ResManager.loadKDString("创建目录[%1$s]失败：%2$s",
							"ApacheFtpUtil_0", "isc-iscb-platform-core"), path, client.getReplyString()));
				}
				path.append(SLASH);
			}
		} finally {
			if (home != null) {
				client.changeWorkingDirectory(home);
			}
		}
	}

	/**
	 * 删除目录及其下所有文件和子目录
	 */
	public static void rmdir(FTPClient client, String dirPath) throws IOException {
		// Depth first: children are deleted before the directory itself, since FTP removes only
		// empty directories.
		String base = dirPath.endsWith(SLASH) ? dirPath : dirPath + SLASH;
		for (FTPFile f : client.listFiles(dirPath)) {
			// Skipping . and .. stops the recursion from looping or climbing above dirPath.
			if (f == null || ".".equals(f.getName()) || "..".equals(f.getName())) {
				continue;
			}
			String child = base + f.getName();
			if (f.isDirectory()) {
				rmdir(client, child);
			} else {
				deleteFile(client, child);
			}
		}
		if (!client.removeDirectory(dirPath)) {
			throw new IscFtpException(client.getReplyString());
		}
	}

	/**
	 * 判断文件或目录是否存在，以 / 结尾的路径按目录判断
	 */
	public static boolean exists(FTPClient client, String path) throws IOException {
		if (path.endsWith(SLASH)) {
			return existsDirectory(client, path);
		}
		// Example: "a/b.txt" splits into directory "a/" and name "b.txt". "b.txt" alone has an
		// empty directory and is looked up in the working directory as ".".
		int i = path.lastIndexOf(SLASH);
		String dir = i < 0 ? "" : path.substring(0, i + 1);
		String name = path.substring(i + 1);
		// A missing parent directory returns false without listing anything.
		if (dir.length() > 0 && !existsDirectory(client, dir)) {
			return false;
		}
		for (FTPFile f : client.listFiles(dir.length() == 0 ? "." : dir)) {
			if (f != null && name.equals(f.getName())) {
				return true;
			}
		}
		return false;
	}

	private static boolean existsDirectory(FTPClient client, String dirPath) throws IOException {
		String home = client.printWorkingDirectory();
		try {
			// Counts as present only when the change succeeds and the reply code is a positive
			// completion.
			return client.changeWorkingDirectory(dirPath)
					&& FTPReply.isPositiveCompletion(client.getReplyCode());
		} finally {
			if (home != null) {
				client.changeWorkingDirectory(home);
			}
		}
	}
}
