/*
 * Copies a stream in 8 KB chunks while counting bytes, and stops with an IOException once an
 * optional limit is passed.
 */
package kd.isc.iscb.util.script.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 下载文件的流复制，限制最大字节数。
 */
public final class HttpDownloadFile {
	private HttpDownloadFile() {
	}

	/**
	 * 复制 in 到 out，超过 maxSize 字节（maxSize &lt;= 0 不限制）时抛出 IOException
	 */
	public static long copyStream(InputStream in, OutputStream out, long maxSize) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		int n;
		while ((n = in.read(buf)) > 0) {
			total += n;
			// The check runs before writing. With limit 10000 and full reads, a 12000-byte stream
			// writes 8192 bytes, then fails when the total reaches 12000.
			if (maxSize > 0 && total > maxSize) {
				throw new IOException("文件大小超过限制（" + maxSize + "字节）。");
			}
			out.write(buf, 0, n);
		}
		out.flush();
		return total;
	}
}
