/*
 * Streams one attachment from K3 Cloud block by block. Each read drains the current decoded block.
 * When the block runs out, fill asks K3CloudAttachmentUtil for the next Base64 chunk, starting at
 * the offset the server returned last time. Fetching stops after a block flagged as last.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

import java.util.Base64;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.AbstractInputStream;

/**
 * 分块下载星空附件（AttachmentDownLoad 接口，每次返回一块 Base64 数据及下一块的起始位置）
 */
public class K3CloudAttachmentInputStream extends AbstractInputStream {

    private final K3CloudProxyContext ctx;
    private final String attachmentId;
    /**
     * The stream starts with an empty block and pos 0, so the first read triggers a fetch from
     * offset 0.
     */
    private byte[] block = new byte[0];
    private int pos;
    private int startIndex;
    private boolean last;

    public K3CloudAttachmentInputStream(K3CloudProxyContext ctx, Map<String, Object> fileInfo) {
        this.ctx = ctx;
        this.attachmentId = D.s(fileInfo.get("srcAttachId"));
    }

    @Override
    public int read() {
        if (!fill()) {
            return -1;
        }
        // Masking to 0..255 keeps byte 0xFF from being mistaken for the end-of-stream value -1.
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
        int n = Math.min(len, block.length - pos);
        System.arraycopy(block, pos, b, off, n);
        pos += n;
        return n;
    }

    private boolean fill() {
        // This is a loop rather than a single fetch because the server may return an empty block
        // that is not the last one.
        while (pos >= block.length) {
            if (last) {
                return false;
            }
            try {
                Map<String, Object> result = K3CloudAttachmentUtil.retrieveAttachment(ctx, attachmentId, startIndex);
                last = D.x(result.get("IsLast"));
                startIndex = D.i(result.get("StartIndex"));
                String data = D.s(result.get("FilePart"));
                block = data == null ? new byte[0] : Base64.getDecoder().decode(data);
            } catch (RuntimeException e) {
                // Records the failure in the base stream before rethrowing.
                markError();
                throw e;
            }
            // pos is reset only after a fetch succeeds, so a failed fetch leaves the old block
            // exhausted.
            pos = 0;
        }
        return true;
    }
}
