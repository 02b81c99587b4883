/*
 * Declares two message constants, for a data-copy failure and an attachment-transfer failure. Each
 * is built from a multilingual template with one %s slot for the reason, plus a resource key in
 * the isc-iscb-platform-core project.
 */
package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.err.ResourceBundle;

public interface DataCopyError extends ResourceBundle {
    X DATA_COPY_ERROR = new X(new MultiLangEnumBridge("数据集成失败，原因是：%s", "DataCopyError_0", "isc-iscb-platform-core"), DataCopyError.class);
    X FILE_TRANSFER_ERROR = new X(new MultiLangEnumBridge("附件传输失败，原因是：%s", "DataCopyError_1", "isc-iscb-platform-core"), DataCopyError.class);
}
