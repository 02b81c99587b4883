/*
 * Declares localized error messages for failed API calls, failed function execution and failed PDF
 * output. Each message is keyed into the isc-iscb-platform-core resources and takes positional
 * format arguments.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.err.ResourceBundle;

/**
 * API调用相关的国际化错误资源
 */
public interface ApicError extends ResourceBundle {
    /**
     * Arguments in order: API name, API type, cause.
     */
    E API_INVOCATION_FAILED = new E(
            new MultiLangEnumBridge("对API“%1$s（类型：%2$s）”的调用失败，原因是：%3$s", "ApicError_0",
                    "isc-iscb-platform-core"), ApicError.class);
    /**
     * Arguments: function name, then cause.
     */
    E FN_INVOCATION_FAILED = new E(
            new MultiLangEnumBridge("函数“%1$s”执行失败，原因是：%2$s", "ApicError_1",
                    "isc-iscb-platform-core"), ApicError.class);
    /**
     * Takes a single argument, the cause.
     */
    X PDF_WRITER_ERROR = new X(
            new MultiLangEnumBridge("PDF文件输出失败，原因是：%s", "ApicError_2",
                    "isc-iscb-platform-core"), ApicError.class);
}
