/*
 * Opens the jar or zip archive named by a resource URL by stripping the URL parts down to a file
 * path.
 */
package kd.isc.iscb.util.script.misc;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.zip.ZipFile;

/**
 * 类与资源所在位置的工具。
 */
public final class ClassInfo {
	private ClassInfo() {
	}

	/**
	 * 打开资源 URL（如 jar:file:/x/y.jar!/a/b.class）所在的 jar 文件
	 */
	public static ZipFile getZipFile(String url) throws IOException {
		// For "jar:file:/C:/lib/a.jar!/p/A.class", the steps drop "jar:", cut at "!/", drop
		// "file:" and URL-decode (%20 becomes a space). On Windows they also remove the slash
		// before the drive letter, leaving "C:/lib/a.jar".
		String s = url;
		if (s.startsWith("jar:")) {
			s = s.substring(4);
		}
		int i = s.indexOf("!/");
		if (i >= 0) {
			s = s.substring(0, i);
		}
		if (s.startsWith("file:")) {
			s = s.substring(5);
		}
		s = URLDecoder.decode(s, "UTF-8");
		if (File.separatorChar == '\\' && s.matches("^/[A-Za-z]:.*")) {
			s = s.substring(1);
		}
		return new ZipFile(s);
	}
}
