/*
 * Streams a remote attachment by fetching Base64 blocks with ReadAttachment at the running offset
 * and serving bytes from the decoded block; a null or empty block ends the stream.
 */
package kd.isc.iscb.util.connector.client;

import java.util.Base64;
import java.util.Map;

import kd.isc.iscb.util.io.AbstractInputStream;

/**
 * 分块读取远程附件：ReadAttachment 按偏移返回一块（Base64），空块表示读完
 */
final class RemoteAttachmentInputStream extends AbstractInputStream {

	private static final int BLOCK_SIZE = 512 * 1024;

	private final RemoteContext ctx;
	private final Map<String, Object> fileInfo;
	private byte[] block = new byte[0];
	private int pos;
	private long offset;
	private boolean eof;

	RemoteAttachmentInputStream(RemoteContext ctx, Map<String, Object> fileInfo) {
		this.ctx = ctx;
		this.fileInfo = fileInfo;
	}

	@Override
	public int read() {
		if (!fill()) {
			return -1;
		}
		// Masks the byte to 0–255 so a byte value never comes back negative and is mistaken for
		// end of stream.
		return block[pos++] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		// Returns at most what is left of the current block, so a read can be shorter than len.
		int n = Math.min(len, block.length - pos);
		System.arraycopy(block, pos, b, off, n);
		pos += n;
		return n;
	}

	private boolean fill() {
		if (pos < block.length) {
			return true;
		}
		if (eof) {
			return false;
		}
		try {
			Object data = RemoteSystem.call(ctx, "ReadAttachment", "file_info", fileInfo, "offset", offset, "size",
					BLOCK_SIZE);
			block = data == null ? new byte[0] : Base64.getDecoder().decode(data.toString());
		} catch (RuntimeException e) {
			// Records the failure on the stream before rethrowing.
			markError();
			throw e;
		}
		pos = 0;
		offset += block.length;
		if (block.length == 0) {
			eof = true;
			return false;
		}
		return true;
	}
}
