/*
 * Helpers for an FTP connector built on the JDK-internal sun.net.ftp client. They list directories
 * into FtpFile objects and filter them by entry type, read file content from an offset as bytes or
 * text, and delete, create and probe paths. They also parse a maximum-size text and split names
 * and extensions out of paths. Listing first tries client.listFiles and fills blank names from the
 * NLST name list; if listFiles throws, getFiles parses raw LIST output instead, pairing each line
 * with the name at the same index. The directory helpers walk a path one segment at a time from
 * the root with changeDirectory, so they leave the client's working directory changed.
 */
package kd.isc.iscb.platform.core.connector.sunftp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.FtpConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ftp.util.FileType;
import kd.isc.iscb.platform.core.connector.ftp.util.IscFtpException;
import kd.isc.iscb.platform.core.connector.ftp.util.PathInfo;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

import sun.net.ftp.FtpClient;
import sun.net.ftp.FtpDirEntry;
import sun.net.ftp.FtpProtocolException;

public class FtpUtil {
	private static final Log LOG = LogFactory.getLog(FtpUtil.class);
	public static final char SLASH = '/';
	public static final String SLASH_STR = "/";
	public static final char BACKSLASH = '\\';
	public static final char UNIX_SEPARATOR = '/';
	public static final char WINDOWS_SEPARATOR = '\\';
	public static final int INDEX_NOT_FOUND = -1;
	public static final char DOT = '.';
	public static final char CR = '\r';
	public static final char LF = '\n';

	/**
	 * 最多能读取这么大的文件
	 */
	private static final long MAX_FILE_SIZE = 50 * 1024 * 1024L;

	/**
	 * 获取符合要求的文件列表
	 *
	 * @param list
	 * @param type
	 * @return
	 */
	public static List<Map<String, Object>> getFtpFileMap(List<FtpFile> list, final FtpDirEntry.Type type) {
		// Entries named "." and ".." are dropped before the type test, so they never reach the
		// result.
		List<FtpFile> files = getFtpFiles(list, type);
		List<Map<String, Object>> result = new ArrayList<>(files.size());
		for (FtpFile file : files) {
			result.add(file.toMap());
		}
		return result;
	}

	/**
	 * 获取符合要求的文件列表
	 * @param list
	 * @return
	 */
	public static List<FtpFile> getFtpFiles(List list, final FtpDirEntry.Type type) {
		// The raw List is treated as FtpFile elements; a null or empty input yields an immutable
		// empty list that callers must not add to.
		if (CollectionUtils.isEmpty(list)) {
			return Collections.emptyList();
		}
		return filterFtpFiles(list, new Predicate<FtpFile>() {
			@Override
			public boolean test(FtpFile ftpFile) {
				return filterFtpFile(ftpFile, type);
			}
		});
	}

	/**
	 * 获取符合要求的文件列表
	 *
	 * @param cn
	 * @param dirPath
	 * @param type
	 * @return
	 */
	public static List<Map<String, Object>> getFtpFileMap(FtpConnectionWrapper cn, String dirPath, final FtpDirEntry.Type type) {
		List<FtpFile> files = getFtpFiles(cn, dirPath, type);
		List<Map<String, Object>> result = new ArrayList<>(files.size());
		for (FtpFile file : files) {
			result.add(file.toMap());
		}
		return result;
	}

	/**
	 * 获取符合要求的文件列表
	 * @param cn
	 * @param dirPath
	 * @return
	 */
	public static List<FtpFile> getFtpFiles(FtpConnectionWrapper cn, String dirPath, final FtpDirEntry.Type type) {
		// The wrapper performs the listing; an empty or null result short-circuits to an immutable
		// empty list.
		List<FtpFile> list = cn.list(dirPath);
		if (CollectionUtils.isEmpty(list)) {
			return Collections.emptyList();
		}

		return filterFtpFiles(list, new Predicate<FtpFile>() {
			@Override
			public boolean test(FtpFile ftpFile) {
				return filterFtpFile(ftpFile, type);
			}
		});
	}

	/**
	 * 判断是否为符合要求的文件
	 * @param ftpFile
	 * @param type
	 * @return
	 */
	private static boolean filterFtpFile(FtpFile ftpFile, FtpDirEntry.Type type) {
		// A null type keeps only FILE and DIR entries, so a LINK entry, for example, is dropped
		// unless LINK is requested explicitly.
		if (type == null) {
			return ftpFile.getType() == FtpDirEntry.Type.FILE || ftpFile.getType() == FtpDirEntry.Type.DIR;
		}
		return ftpFile.getType() == type;
	}

	/**
	 * Only byte[] content is accepted; null passes through as null, and any other type, such as a
	 * String, throws with its class name in the message.
	 */
	public static InputStream getFileStream(Object fileContent) {
		if (fileContent == null) {
			return null;
		}
		if (fileContent instanceof byte[]) {
			return new ByteArrayInputStream((byte[]) fileContent);
		}
		throw new IscFtpException(ResManager.loadKDString("不支持的参数类型 %s。", "FtpUtil_0", "isc-iscb-platform-core", new Object[0]), fileContent.getClass().getCanonicalName());
	}

	/**
	 * Both an empty number and an unknown number throw, so callers can rely on a non-null record.
	 */
	public static DynamicObject getDbLinkId(String cnNumber) {
		if (StringUtil.isEmpty(cnNumber)) {
			throw new IscFtpException(ResManager.loadKDString("连接编码不能为空。", "FtpUtil_1", "isc-iscb-platform-core", new Object[0]));
		}
		DynamicObject database = ConnectionConfig.getByNumber(cnNumber);
		if (database == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("连接编码[%s]不存在。", "FtpUtil_8", "isc-iscb-platform-core", new Object[0]), cnNumber));
		}
		return database;
	}

	public static FtpConnectionWrapper getFtpConnection(String cnNumber) {
		DynamicObject database = getDbLinkId(cnNumber);
		// The connection is looked up by the record's id; the cast throws ClassCastException if
		// that connection is not an FTP wrapper.
		ConnectionWrapper cn = ConnectionManager.getConnection(database.getLong("id"));
		return (FtpConnectionWrapper) cn;
	}

	public static List<FtpFile> list(FtpClient client, String path, Charset charset) {
		Iterator<FtpDirEntry> ftpFiles;
		// Any Throwable from listFiles, not only protocol errors, switches to parsing the raw LIST
		// output after logging.
		try {
			ftpFiles = client.listFiles(path);
		} catch (Throwable e) {
			LOG.warn("获取列表失败", e);
			return getFiles(client, path, charset);
		}
		List<FtpFile> files = new ArrayList<>(16);
		if (ftpFiles != null) {
			while (ftpFiles.hasNext()) {
				FtpDirEntry entry = ftpFiles.next();
				files.add(new FtpFile(entry));
			}
		}
		// Names come from a second NLST command and are used only when the counts match, pairing
		// entries by index. For example, with 3 entries and 3 names, an entry with a blank name at
		// index 1 gets getName("/in/a.txt") = "a.txt".
		List<String> nameList = getNames(client, path, charset);
		if (!CollectionUtils.isEmpty(nameList) && files.size() == nameList.size()) {
			for (int i = 0; i < files.size(); i++) {
				FtpFile file = files.get(i);
				if (StringUtil.isEmpty(file.getFileName())) {
					file.setFileName(getName(nameList.get(i)));
				}
			}
		}
		return files;
	}

	public static List<FtpFile> getFiles(FtpClient client, String path, Charset charset) {
		// Without any NLST names there is nothing to pair with, so the raw LIST is not even
		// requested.
		List<String> nameList = getNames(client, path, charset);
		if (CollectionUtils.isEmpty(nameList)) {
			return Collections.emptyList();
		}
		List<FtpFile> entryList = new ArrayList<>();
		try {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(client.list(path), charset))) {
				List<String> lines = br.lines().collect(Collectors.toList());
				// Lines and names are paired by position, so a count mismatch throws rather than
				// risk attaching a name to the wrong line.
				if (lines.size() != nameList.size()) {
					throw new IscFtpException(ResManager.loadKDString("获取列表失败，请稍后再试。", "FtpUtil_5", "isc-iscb-platform-core", new Object[0]));
				}
				//12-13-18  01:09PM
				SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy hh:mma", Locale.US);
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				for (int index = 0; index < lines.size(); index++) {
					String str = lines.get(index);
					// Splitting on a single space keeps an empty token for each extra space, so
					// columns are positional. In the sample, two spaces after the date leave
					// arr[1] empty and put the time in arr[2]. A line with fewer than ten tokens
					// throws ArrayIndexOutOfBoundsException, which is wrapped below.
					String[] arr = str.split(" ");
					if (!"<DIR>".equals(arr[9])) {
						String sizeStr = null;
						// The size is taken as the first non-empty token from index 3 on, skipping
						// the padding between the time and the size column.
						for (int i = 3; i < arr.length; i++) {
							sizeStr = arr[i];
							if (!"".equals(sizeStr)) {
								break;
							}
						}
						// The name comes from the NLST list rather than the LIST line, so names
						// containing spaces are kept intact.
						entryList.add(getFtpFile(nameList.get(index), D.l(sizeStr), FtpDirEntry.Type.FILE, dateFormat.parse(arr[0] + " " + arr[2])));
					} else {
						// Directories carry no size, marked as -1.
						entryList.add(getFtpFile(nameList.get(index), -1, FtpDirEntry.Type.DIR, dateFormat.parse(arr[0] + " " + arr[2])));
					}
				}
			}
		} catch (Exception e) {
			throw new IscFtpException(e);
		}
		return entryList;
	}

	public static List<String> getNames(FtpClient client, String path, Charset charset) {
		// Each line of the NLST reply, decoded with the given charset, becomes one name; the
		// reader is closed by try-with-resources and any error is wrapped.
		try (BufferedReader br = new BufferedReader(new InputStreamReader(client.nameList(path), charset))) {
			return br.lines().collect(Collectors.toList());
		} catch (Throwable e) {
			throw new IscFtpException(e);
		}
	}

	private static FtpFile getFtpFile(String name, long size, FtpDirEntry.Type type, Date lastModified) {
		return new FtpFile(name, size, null, null, lastModified, type);
	}

	/**
	 * 过滤出需要的文件列表
	 * @param ftpFiles
	 * @return
	 */
	public static List<FtpFile> filterFtpFiles(List<FtpFile> ftpFiles, Predicate<FtpFile> filter) {
		if (ftpFiles == null) {
			return Collections.emptyList();
		}
		// Capacity assumes "." and ".." are present; for example, 10 entries reserve 8 slots,
		// while lists of up to 2 entries reserve their own size.
		List<FtpFile> result = new ArrayList<>(ftpFiles.size() - 2 <= 0 ? ftpFiles.size() : ftpFiles.size() - 2);
		for (FtpFile ftpFile : ftpFiles) {
			String fileName = ftpFile.getFileName();
			if (StringUtil.equals(".", fileName) || StringUtil.equals("..", fileName)) {
				//过滤掉 . 和 .. 目录
				continue;
			}
			// A null filter keeps every entry other than "." and "..".
			if (null == filter || filter.test(ftpFile)) {
				result.add(ftpFile);
			}
		}
		return result;
	}

	/**
	 * 读取文件内容
	 *
	 * @param client
	 * @param pathInfo
	 * @param fileName
	 * @throws Exception
	 */
	public static Object readFileContent(FtpClient client, PathInfo pathInfo, String fileName, long restartOffset) throws Exception {
		//设置开始位置
		client.setRestartOffset(restartOffset);
		// The restart offset set just before this call makes the transfer begin at that byte. The
		// path is a plain concatenation, so getDirPath must end with a separator, and the whole
		// content is held in memory.
		try (InputStream inputStream = client.getFileStream(pathInfo.getDirPath() + fileName)) {
			Object content;
			try {
				// BIN yields byte[]; every other file type yields a String decoded with the path's
				// charset.
				if (pathInfo.getFileType() == FileType.BIN) {
					content = readBytes(inputStream);
				} else {
					content = readString(pathInfo.getCharset(), inputStream);
				}
			} finally {
				try {
					// completePending runs in finally so the transfer reply is consumed even when
					// reading fails; its own failure is only logged so it cannot replace the read
					// result or the original exception.
					client.completePending();
				} catch (Throwable e) {
					LOG.warn("ftpClient.completePending 执行异常。", e);
				}
			}
			return content;
		}
	}

	/**
	 * 读取文件
	 *
	 * @param inputStream
	 * @return
	 * @throws IOException
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		// Reads in 8 KB chunks until end of stream, with no size limit of its own; an empty stream
		// gives an empty array.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			int readSize;
			while ((readSize = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, readSize);
				outputStream.flush();
			}
			return outputStream.toByteArray();
		}
	}

	public static String readString(Charset charset, InputStream inputStream) throws IOException {
		// Decoding happens only after all bytes are read, so a multi-byte character split across
		// chunks is still decoded correctly.
		byte[] bytes = readBytes(inputStream);
		if (bytes == null) {
			return null;
		}
		return new String(bytes, charset);
	}

	/**
	 * 删除指定文件
	 *
	 * @param client
	 * @param path
	 * @throws Exception
	 */
	public static void delete(FtpClient client, String path) throws Exception {
		client.deleteFile(path);
	}

	/**
	 * 删除指定文件夹
	 *
	 * @param client
	 * @param dirPath
	 * @param charset
	 * @throws Exception
	 */
	public static void rmdir(FtpClient client, String dirPath, Charset charset) throws Exception {
		// Deletion is depth-first: files are deleted, subdirectories are emptied recursively, and
		// the directory itself is removed last, once it is empty.
		List<FtpFile> dirs = list(client, dirPath, charset);
		if (dirs == null) {
			return;
		}
		for (FtpFile ftpFile : dirs) {
			String name = ftpFile.getFileName();
			// A slash is inserted only when missing, so "/a" and "/a/" both give "/a/b" for child
			// "b".
			String childPath = dirPath + (dirPath.endsWith("/") ? "" : SLASH) + name;
			if (ftpFile.getType() == FtpDirEntry.Type.DIR) {
				// Skipping "." and ".." prevents recursing into the same or the parent directory.
				if (!".".equals(name) && !"..".equals(name)) {
					rmdir(client, childPath, charset);
				}
			} else {
				// Every entry that is not DIR, links included, is removed as a file.
				delete(client, childPath);
			}
		}
		client.removeDirectory(dirPath);
	}

	/**
	 * 级联创建目录
	 *
	 * @param client
	 * @param dirPath
	 * @throws Exception
	 */
	public static void mkdir(FtpClient client, String dirPath) throws Exception {
		// The root already exists, so nothing is done for it.
		if (dirPath.equals(SLASH_STR)) {
			return;
		}
		// Segments build absolute prefixes: "a/b" and "/a/b" both give "/a" then "/a/b", so a
		// relative input is treated as rooted and empty segments from "//" are skipped.
		String[] dirs = dirPath.split(SLASH_STR);
		StringBuilder childPath = new StringBuilder(SLASH_STR);
		for (String dir : dirs) {
			if (StringUtil.isEmpty(dir)) {
				continue;
			}
			childPath.append(childPath.toString().endsWith(SLASH_STR) ? "" : SLASH).append(dir);
			try {
				client.changeDirectory(childPath.toString());
			} catch (FtpProtocolException e) {
				// A protocol error on changeDirectory is taken to mean the directory is missing;
				// other exceptions, and a failing makeDirectory, propagate.
				client.makeDirectory(childPath.toString());
			}
		}
	}

	/**
	 * 判断文件或目录是否存在
	 * @param client
	 * @param dirPath
	 * @return
	 * @throws Exception
	 */
	public static boolean exists(FtpClient client, String dirPath) throws Exception {
		// A trailing slash means a directory check only. Otherwise "/in/a.txt" splits into "/in"
		// and "a.txt"; a path with no slash at all makes substring(0, -1) throw.
		if (dirPath.lastIndexOf(SLASH) == dirPath.length() - 1) {
			return existDirectory(client, dirPath);
		}
		String path = dirPath.substring(0, dirPath.lastIndexOf(SLASH));
		String fileName = dirPath.substring(dirPath.lastIndexOf(SLASH) + 1);

		// Short-circuit evaluation lists the directory only after the directory walk succeeds.
		return existDirectory(client, path) && existFile(client, path, fileName);
	}

	/**
	 * 判断目录是否存在
	 * @param client
	 * @param dirPath
	 * @return
	 * @throws Exception
	 */
	public static boolean existDirectory(FtpClient client, String dirPath) throws Exception {
		// Same segment walk as mkdir, but the first segment that cannot be entered returns false;
		// the working directory stays at the last segment entered.
		if (dirPath.equals(SLASH_STR)) {
			return true;
		}
		String[] dirs = dirPath.split(SLASH_STR);
		StringBuilder childPath = new StringBuilder(SLASH_STR);
		for (String dir : dirs) {
			if (StringUtil.isEmpty(dir)) {
				continue;
			}
			childPath.append(childPath.toString().endsWith(SLASH_STR) ? "" : SLASH).append(dir);
			try {
				client.changeDirectory(childPath.toString());
			} catch (FtpProtocolException e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 验证在目录下是否存在该文件
	 * @param client
	 * @param dirPath
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static boolean existFile(FtpClient client, String dirPath, String fileName) throws Exception {
		Iterator<FtpDirEntry> ftpFiles = client.listFiles(dirPath);
		for (Iterator<FtpDirEntry> it = ftpFiles;it.hasNext();) {
			FtpDirEntry item = it.next();
			// Only FILE entries with an exactly equal name match, so a directory of that name
			// gives false.
			if(FtpDirEntry.Type.FILE.equals(item.getType()) && fileName.equals(item.getName())){
				return true;
			}
		}
		return false;
	}

	/**
	 * 创建不存在的子目录
	 *
	 * @param client
	 * @param dirPath
	 * @param charset
	 * @throws Exception
	 */
	public static void createNotExistDir(FtpClient client, String dirPath, Charset charset) throws Exception {
		if (dirPath.equals(SLASH_STR)) {
			return;
		}
		String[] dirs = dirPath.split(SLASH_STR);
		StringBuilder childPath = new StringBuilder(SLASH_STR);
		for (String dir : dirs) {
			if (StringUtil.isEmpty(dir)) {
				continue;
			}
			// The parent is listed before the path is extended. Both the full child path and the
			// bare name are checked because NLST may return either form: for "/a/b", "/" is
			// searched for "/a" or "a", then "/a" for "/a/b" or "b".
			List<String> dirNameList = getNames(client, childPath.toString(), charset);
			childPath.append(childPath.toString().endsWith(SLASH_STR) ? "" : SLASH).append(dir);
			if (!dirNameList.contains(childPath.toString()) && !dirNameList.contains(dir)) {
				client.makeDirectory(childPath.toString());
			}
		}
	}

	/**
	 * 解析文件最大的大小
	 * @param sizeText
	 * @return
	 */
	public static long getMaxFileSize(String sizeText) {
		if (StringUtil.isEmpty(sizeText)) {
			return MAX_FILE_SIZE;
		}
		// Upper-casing makes the units case-insensitive, so "2mb" is read like "2MB".
		sizeText = sizeText.toUpperCase(Locale.ENGLISH);
		long maxSize;
		// KB and MB must be tested before B, because "10KB" also ends with "B". "2MB" gives
		// 2,097,152, while "100MB" gives 104,857,600 and is capped to 52,428,800. A bare number
		// with no unit throws.
		if (sizeText.endsWith("KB")) {
			maxSize = D.l(sizeText.substring(0, sizeText.indexOf("KB"))) * 1024L;
		} else if (sizeText.endsWith("MB")) {
			maxSize = D.l(sizeText.substring(0, sizeText.indexOf("MB"))) * 1024L * 1024L;
		} else if (sizeText.endsWith("B")) {
			maxSize = D.l(sizeText.substring(0, sizeText.indexOf('B')));
		} else if (sizeText.endsWith("M")) {
			maxSize = D.l(sizeText.substring(0, sizeText.indexOf('M'))) * 1024L * 1024L;
		} else {
			throw new IscFtpException(ResManager.loadKDString("[最大可读文件大小]解析失败。", "FtpUtil_7", "isc-iscb-platform-core", new Object[0]));
		}
		return Math.min(MAX_FILE_SIZE, maxSize);
	}

	public static String getName(String filePath) {
		if (null == filePath) {
			return null;
		}
		int len = filePath.length();
		if (0 == len) {
			return filePath;
		}
		// Only one trailing separator is removed, so "/in/sub/" gives "sub" and "/in//" gives "".
		if (isFileSeparator(filePath.charAt(len - 1))) {
			len--;
		}

		int begin = 0;
		char c;
		// Scans back for the last '/' or '\'; with none, the whole remaining text is the name, so
		// "a.txt" stays "a.txt".
		for (int i = len - 1; i > -1; i--) {
			c = filePath.charAt(i);
			if (isFileSeparator(c)) {
				begin = i + 1;
				break;
			}
		}
		return filePath.substring(begin, len);
	}

	/**
	 * 是否为Windows或者Linux（Unix）文件分界符<br>
	 * Windows下为\,Linux下为/
	 *
	 * @param c 字符
	 * @return 是否为Windows或者Linux（Unix）文件分界符
	 */
	public static boolean isFileSeparator(char c) {
		return UNIX_SEPARATOR == c || WINDOWS_SEPARATOR == c;
	}

	/**
	 * 目的是提供“xxx.png”转换为“png”，“.png”转换为“png”功能<br>
	 * 方法getSuffix与方法{@link #extName(String)}一样
	 *
	 * @param fileName 文件名，可以为全路径，也可以仅为文件名
	 * @return 后缀
	 */
	public static String getSuffix(String fileName) {
		return extName(fileName);
	}

	/**
	 * 获取文件扩展名，扩展名不带“.”<br>
	 * <pre>
	 * FtpUtil.extName("pom.xml")      =   "xml"
	 * FtpUtil.extName("pom")          =   ""
	 * FtpUtil.extName("pom.")         =   ""
	 * FtpUtil.extName(null)           =   null
	 * FtpUtil.extName("a.b/pom")  =   ""
	 * FtpUtil.extName("a.b/pom.xml") = "xml"
	 * </pre>
	 *
	 * @param fileName 文件路径
	 * @return 扩展名，fileName为null时返回null
	 */
	public static String extName(String fileName) {
		if (fileName == null) {
			return null;
		}
		// The last dot is used even if it lies in a directory part; the separator check then
		// returns "", and this applies to a backslash as well as a slash.
		final int index = fileName.lastIndexOf(DOT);
		if (index == INDEX_NOT_FOUND) {
			return "";
		} else {
			final String ext = fileName.substring(index + 1);
			// 扩展名中不能包含路径相关的符号
			return containsAny(ext, SLASH, BACKSLASH) ? "" : ext;
		}
	}

	/**
	 * 给定字符串是否包含testChars中的任意一个字符<br>
	 * 传入的字符串为null或者"" 返回false
	 *
	 * @param str       字符串
	 * @param testChars 需要检查的字符，多个字符
	 * @return 包含testChars中的任意一个字符返回true，否则false
	 */
	public static boolean containsAny(String str, char... testChars) {
		// A null or empty string returns false whatever testChars holds.
		if (!StringUtil.isEmpty(str)) {
			int len = str.length();
			for (int i = 0; i < len; i++) {
				if (contains(testChars, str.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 数组中是否包含元素
	 *
	 * @param array 数组
	 * @param value 被检查的元素
	 * @return 是否包含
	 */
	public static boolean contains(char[] array, char value) {
		return indexOf(array, value) > -1;
	}

	/**
	 * 查找指定字符在数组中的位置
	 *
	 * @param array     数组
	 * @param value     被检查的字符
	 * @return 位置
	 */
	public static int indexOf(final char[] array, char value) {
		// A null array returns -1, so contains reports false.
		if (null != array) {
			for (int i = 0; i < array.length; i++) {
				if (value == array[i]) {
					return i;
				}
			}
		}
		return -1;
	}
}
