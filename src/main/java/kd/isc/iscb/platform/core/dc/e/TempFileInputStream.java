/*
 * Input stream that spools its source to a temporary file in the constructor and then reads from
 * that file. close closes the file stream and deletes the file. A failure during spooling deletes
 * the file at once and rethrows.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.io.AbstractInputStream;

/**
 * 把大附件先落地到临时文件，之后即可关闭来源流；关闭本流时删除临时文件。
 */
public class TempFileInputStream extends AbstractInputStream {

	private static final Log logger = LogFactory.getLog(TempFileInputStream.class);

	private final File file;
	private final InputStream in;

	public TempFileInputStream(InputStream src, String fileType) throws IOException {
		// Non-word characters are stripped from the file type, so "p.d/f" gives ".pdf"; null or
		// empty gives ".tmp".
		String suffix = fileType == null || fileType.isEmpty() ? ".tmp" : "." + fileType.replaceAll("[^\\w]", "");
		this.file = File.createTempFile("isc_attach_", suffix);
		try {
			try (OutputStream out = new FileOutputStream(file)) {
				byte[] buff = new byte[512 * 1024];
				int n;
				while ((n = src.read(buff)) > -1) {
					out.write(buff, 0, n);
				}
			}
			this.in = new FileInputStream(file);
		} catch (IOException | RuntimeException e) {
			deleteFile();
			throw e;
		}
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public int available() throws IOException {
		return in.available();
	}

	@Override
	public void close() throws IOException {
		try {
			in.close();
		} finally {
			deleteFile();
		}
	}

	private void deleteFile() {
		// A failed delete is only logged as a warning; neither close nor the constructor throws
		// because of it.
		if (file.exists() && !file.delete()) {
			logger.warn("附件临时文件删除失败：" + file.getAbsolutePath());
		}
	}
}
