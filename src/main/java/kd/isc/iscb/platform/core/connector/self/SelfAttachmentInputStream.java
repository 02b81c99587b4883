/*
 * Wraps an attachment stream as an AbstractInputStream, passing single-byte reads, buffered reads
 * and close straight to the wrapped stream.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.IOException;
import java.io.InputStream;

import kd.isc.iscb.util.io.AbstractInputStream;

/**
 * 读取苍穹附件服务中的附件
 */
public class SelfAttachmentInputStream extends AbstractInputStream {

    private final InputStream in;

    public SelfAttachmentInputStream(InputStream in) {
        this.in = in;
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
    public void close() throws IOException {
        in.close();
    }
}
