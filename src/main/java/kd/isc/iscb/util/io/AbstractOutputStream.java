package kd.isc.iscb.util.io;

import java.io.OutputStream;

/**
 * 附件等数据的输出流。写完关闭后由 getAttachmentId 取得目标系统中的附件标识；
 * 传输出错时调用 markError，子类关闭时不应再提交不完整的数据。
 */
public abstract class AbstractOutputStream extends OutputStream {

	private volatile boolean error;

	/** 目标系统中的附件标识 */
	public abstract String getAttachmentId();

	public void markError() {
		error = true;
	}

	protected boolean hasError() {
		return error;
	}
}
