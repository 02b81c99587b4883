/*
 * Streams bytes into fixed-size blocks and uploads each full block as Base64 to the remote
 * UploadFile service, then sends the remainder when the stream is closed. The first successful
 * response supplies a file id. Every later block request carries that id, and getAttachmentId
 * returns it. After the final block, close saves the file name, type, byte count and creator
 * details in a temporary attachment record keyed by a hash of the file id.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class K3CloudAttachmentOutputStream extends AbstractOutputStream {
    /**
     * Upper bound on the block size: a requested size above 1,048,576 bytes is cut to this value.
     */
    public static final int MAX_SIZE = 1048576; // 1M

    private K3CloudProxyContext ctx;
    private byte[] buffer;
    private String fileName;
    /**
     * Total bytes written, saved as the file size in the temporary record on close.
     */
    private int count;
    /**
     * Next free position in buffer, which is also the number of bytes waiting to be sent.
     */
    private int index;
    /**
     * Null until a block upload succeeds; after that it is sent with each further block.
     */
    private String fileId;
    private String fileType;
    private int blockSize;
    private Timestamp attachCreateTime;
    private String attachCreator;

    public K3CloudAttachmentOutputStream() {
    }

    public K3CloudAttachmentOutputStream(K3CloudProxyContext ctx, Map<String, Object> fileInfo, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size <= 0");
        }
        this.ctx = ctx;
        // Example: size 3,000,000 gives blockSize 1,048,576, so writing 2,500,000 bytes sends two
        // full blocks during writes and 402,848 bytes on close.
        this.blockSize = Math.min(MAX_SIZE, size);
        this.buffer = new byte[this.blockSize];
        this.fileType = D.s(fileInfo.get("type"));
        // The type becomes the extension, e.g. name report and type pdf give report.pdf.
        this.fileName = D.s(fileInfo.get("name"))+ '.'+fileType;

        this.count = 0;
        this.attachCreateTime = D.t(fileInfo.get("attachCreateTime"));
        this.attachCreator = D.s(fileInfo.get("attachCreator"));

    }

    @Override
    public String getAttachmentId() {
        return this.fileId;
    }

    @Override
    public void markError() {

    }

    public void write(int b) {
        count++;
        // A full buffer is sent only when another byte arrives, so the final block, even a full
        // one, is always left for close.
        if (index == blockSize) {
            flushBuffer(false);
        }
        buffer[index++] = (byte)b;
    }

    private void flushBuffer(boolean last) {
        uploadAttachment(last);
        buffer = new byte[this.blockSize];
        index = 0;
    }

    /**
     * 调用星空接口上传附件数据
     * @param last 是否为最后一个数据块
     */
    private void uploadAttachment(boolean last) {
        String attachmentOutURL = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UploadFile.common.kdsvc";
        Map<String, Object> params = getParams(last);
        Map<String, Object> response = (Map<String, Object>)NetUtil.httpInvoke(attachmentOutURL, params, "UTF-8", CookieCache.get(ctx.getConfig()));
        parseResult(params, response);
    }

    public void parseResult(Map<String, Object> params, Map<String, Object> response) {
        Map<String, Object> result = (Map<String, Object>)response.get("Result");
        Map<String, Object> responseStatus = (Map<String, Object>)result.get("ResponseStatus");
        boolean isSuccess = D.x(responseStatus.get("IsSuccess"));
        if (isSuccess) {
            this.fileId = D.s(result.get("FileId"));
        } else {
            // The Base64 payload is left out of the error message; all other request fields are
            // reported.
            Map<String, Object> data = (Map<String, Object>)params.get("data");
            Map<String, Object> map = new HashMap<>(data.size());
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                if (!"SendByte".equals(entry.getKey())) {
                    map.put(entry.getKey(), entry.getValue());
                }
            }
            throw new IscBizException(String.format(ResManager.loadKDString("调用星空附件上传接口失败，入参：%1$s，原始返回结果是：%2$s", "K3CloudAttachmentOutputStream_2", "isc-iscb-platform-core", new Object[0]), Json.toString(map), response));
        }
    }

    /**
     * 上传附件的参数
     */
    private Map<String, Object> getParams(boolean last) {
        Map<String, Object> params = new HashMap<>(2);
        Map<String, Object> data = new HashMap<>(12);
        data.put("FileName", fileName);
        data.put("IsLast", last);

        if (this.fileId != null) {
            data.put("FileId", fileId);
        }
        data.put("SendByte", Base64.getEncoder().encodeToString(getBuffer(last)));
        params.put("data", data);
        return params;
    }

    /**
     * Only the final block is trimmed to index bytes; earlier blocks are sent only when full, so
     * the whole array goes out.
     */
    private byte[] getBuffer(boolean last) {
        if (last) {
            byte[] bs = new byte[index];
            System.arraycopy(this.buffer, 0, bs, 0, index);

            return bs;
        }
        return this.buffer;
    }

    @Override
    public void close() throws IOException {
        // Always sends a last block, which is empty when no byte was written.
        flushBuffer(true);
        // No temporary record is saved when no upload returned a file id.
        if (fileId == null) {
            return;
        }
        AttachmentUtil.saveTempAttachmentDetail(K3CloudAttachmentUtil.getAttachTempId(fileId), fileName, fileType, null,
                count, null, null, attachCreateTime, attachCreator);
    }
}
