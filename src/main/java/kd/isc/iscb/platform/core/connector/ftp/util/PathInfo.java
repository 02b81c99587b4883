/*
 * Describes an FTP transfer from a charset name and a directory path. The name BIN, in any case,
 * selects binary mode with no charset, and any other name selects text mode with that charset. The
 * path is normalised to begin and end with a slash.
 */
package kd.isc.iscb.platform.core.connector.ftp.util;

import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.misc.StringUtil;

public class PathInfo {

	public static final String DOUBLE_SLASH = "//";

	private final FileType fileType;
	private final Charset charset;
	//目录路径，前后都包含一个 '/'，根路径为 '/'
	private final String dirPath;

	public PathInfo(String charsetName, String dirPath) {
		if (StringUtil.isEmpty(charsetName)) {
			throw new IscFtpException(ResManager.loadKDString("文件编码不能为空。", "PathInfo_0", "isc-iscb-platform-core",
							new Object[0]));
		}
		boolean isBin = FileType.BIN.name().equalsIgnoreCase(charsetName);
		if (isBin) {
			this.fileType = FileType.BIN;
			this.charset = null;
		} else {
			this.fileType = FileType.TXT;
			// Charset.forName throws on an unknown or illegal name, so a bad name fails
			// construction.
			this.charset = Charset.forName(charsetName);
		}
		this.dirPath = getDirPath(dirPath);
	}

	public FileType getFileType() {
		return fileType;
	}

	public Charset getCharset() {
		return charset;
	}

	public String getDirPath() {
		return dirPath;
	}
	//路径前后都有一个 '/'
	public static String getDirPath(String dirPath) {
		if (StringUtil.isEmpty(dirPath)) {
			throw new IscFtpException(ResManager.loadKDString("目录路径不能为空。", "PathInfo_1", "isc-iscb-platform-core",
					new Object[0]));
		}
		if (dirPath.startsWith("/")) {
			// Only one leading slash is dropped, so "//a" becomes "/a/" but "///a" becomes "//a/".
			if (dirPath.startsWith(DOUBLE_SLASH)) {
				dirPath = dirPath.substring(1);
			}
		} else {
			dirPath = '/' + dirPath;
		}
		return dirPath.endsWith("/") ? dirPath : dirPath + '/';
	}
}
