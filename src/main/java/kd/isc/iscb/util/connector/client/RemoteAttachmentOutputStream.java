/*
 * Uploads an attachment in blocks. Bytes collect in a buffer, and each full block is sent
 * Base64-encoded with WriteAttachment under one random upload id and a running offset. close sends
 * the remainder and commits with CloseAttachment to obtain the attachment id. A stream marked as
 * failed is aborted with AbortAttachment on close instead.
 */
package kd.isc.iscb.util.connector.client;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import kd.isc.iscb.util.io.AbstractOutputStream;

/**
 * 分块写入远程附件：满一块即以 WriteAttachment 发送（Base64），关闭时 CloseAttachment 提交并取得附件标识；
 * 出错（markError）后关闭则 AbortAttachment 放弃已上传的部分
 */
final class RemoteAttachmentOutputStream extends AbstractOutputStream {

	private final RemoteContext ctx;
	private final Map<String, Object> fileInfo;
	private final int blockSize;
	private final String uploadId = UUID.randomUUID().toString();
	private final ByteArrayOutputStream buffer;
	private long offset;
	private String attachmentId;
	private boolean closed;

	RemoteAttachmentOutputStream(RemoteContext ctx, Map<String, Object> fileInfo, int blockSize) {
		this.ctx = ctx;
		this.fileInfo = fileInfo;
		// Non-positive block sizes fall back to 512 KiB.
		this.blockSize = blockSize > 0 ? blockSize : 512 * 1024;
		this.buffer = new ByteArrayOutputStream(this.blockSize);
	}

	@Override
	public void write(int b) {
		buffer.write(b);
		if (buffer.size() >= blockSize) {
			send();
		}
	}

	@Override
	public void write(byte[] b, int off, int len) {
		while (len > 0) {
			// Fills only up to the block boundary, so every sent block is exactly blockSize bytes
			// except the last; e.g. writing 1.5 blocks sends one full block and keeps the rest
			// buffered.
			int n = Math.min(len, blockSize - buffer.size());
			buffer.write(b, off, n);
			off += n;
			len -= n;
			if (buffer.size() >= blockSize) {
				send();
			}
		}
	}

	private void send() {
		if (buffer.size() == 0) {
			return;
		}
		byte[] bytes = buffer.toByteArray();
		buffer.reset();
		try {
			RemoteSystem.call(ctx, "WriteAttachment", "file_info", fileInfo, "upload_id", uploadId, "offset", offset,
					"data", Base64.getEncoder().encodeToString(bytes));
		} catch (RuntimeException e) {
			markError();
			throw e;
		}
		// offset advances only after the call succeeds.
		offset += bytes.length;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (hasError()) {
			RemoteSystem.call(ctx, "AbortAttachment", "file_info", fileInfo, "upload_id", uploadId);
			return;
		}
		send();
		Object id = RemoteSystem.call(ctx, "CloseAttachment", "file_info", fileInfo, "upload_id", uploadId, "size",
				offset);
		attachmentId = id == null ? null : id.toString();
	}

	@Override
	public String getAttachmentId() {
		return attachmentId;
	}
}
