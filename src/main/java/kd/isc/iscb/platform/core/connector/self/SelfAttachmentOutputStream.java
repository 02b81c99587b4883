/*
 * Collects attachment bytes in a temporary file and counts them, then on the first close uploads
 * the file through AttachmentUtil.saveTempToFileServer under an id generated at construction.
 * Because the id exists from the start, it can be read before close. The upload is skipped when
 * hasError() reports true, and the temporary file is deleted either way.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.io.AbstractOutputStream;

/**
 * 写入苍穹附件：先写临时文件，关闭时上传到附件服务并登记为临时附件（isc_attachment_temp），
 * 其ID即附件标识，保存单据时再绑定到单据（见 Attachment）。出错时只删除临时文件。
 */
public class SelfAttachmentOutputStream extends AbstractOutputStream {

    private static final Log logger = LogFactory.getLog(SelfAttachmentOutputStream.class);

    private final File tempFile;
    private final Map<String, Object> fileInfo;
    private final FileOutputStream out;
    private final long attachId;
    /**
     * Number of bytes written so far, passed to the upload as the file length.
     */
    private long length;
    private boolean closed;

    public SelfAttachmentOutputStream(File tempFile, Map<String, Object> fileInfo) throws FileNotFoundException {
        this.tempFile = tempFile;
        this.fileInfo = fileInfo;
        this.out = new FileOutputStream(tempFile);
        this.attachId = IDService.get().genLongId();
    }

    @Override
    public String getAttachmentId() {
        return String.valueOf(attachId);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        length++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        length += len;
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before any work, so a second close does nothing, even after a failed first one.
        closed = true;
        try {
            out.close();
            if (!hasError()) {
                InputStream in = new FileInputStream(tempFile);
                try {
                    AttachmentUtil.saveTempToFileServer(in, attachId, fileInfo, tempFile.getName(), length);
                } finally {
                    in.close();
                }
            }
        } finally {
            // Runs after a failed close or upload too; a file that cannot be deleted is only
            // logged.
            if (!tempFile.delete()) {
                logger.warn("临时文件删除失败：" + tempFile);
            }
        }
    }
}
