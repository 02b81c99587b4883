/*
 * Input stream that copies its source fully into a byte array at construction, then serves reads
 * from that array through a position cursor.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.isc.iscb.util.io.AbstractInputStream;

/**
 * 把小附件整个读入内存，之后即可关闭来源流。
 */
public class TempByteArrayInputStream extends AbstractInputStream {

	private final byte[] data;
	private int pos;

	public TempByteArrayInputStream(InputStream in, int size) throws IOException {
		// size only presizes the buffer, to at least 32 bytes. Reading continues until the source
		// returns -1 whatever size says, and the source stream is not closed here.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(size, 32));
		byte[] buff = new byte[64 * 1024];
		int n;
		while ((n = in.read(buff)) > -1) {
			out.write(buff, 0, n);
		}
		this.data = out.toByteArray();
	}

	@Override
	public int read() {
		// Masking with 0xFF returns bytes as 0..255, so a stored byte of value -1 is not mistaken
		// for end of stream.
		return pos < data.length ? (data[pos++] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (pos >= data.length) {
			return -1;
		}
		// Copies at most what remains: with 10 bytes left and len 64, 10 bytes are copied and 10
		// is returned.
		int n = Math.min(len, data.length - pos);
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public int available() {
		return data.length - pos;
	}
}
