package kd.isc.iscb.util.io;

import java.io.InputStream;

/**
 * 附件等数据的输入流。传输出错时调用 markError，子类在关闭时据此决定如何清理。
 */
public abstract class AbstractInputStream extends InputStream {

	private volatile boolean error;

	public void markError() {
		error = true;
	}

	protected boolean hasError() {
		return error;
	}
}
