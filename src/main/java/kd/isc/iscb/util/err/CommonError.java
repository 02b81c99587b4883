/*
 * Declares common error message constants. Each one wraps a Chinese template, a resource key
 * CommonError_0 to CommonError_5 in declaration order, and the project name isc-iscb-util in a
 * MultiLangEnumBridge, along with CommonError.class.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 通用错误资源
 */
public interface CommonError extends ResourceBundle {
	X INPUT_READER_FAILURE = new X(new MultiLangEnumBridge("读取输入流失败，原因是：%s", "CommonError_0", "isc-iscb-util"), CommonError.class);
	X OUTPUT_WRITER_FAILURE = new X(new MultiLangEnumBridge("写入输出流失败，原因是：%s", "CommonError_1", "isc-iscb-util"), CommonError.class);
	X THREAD_INTERRUPTED = new X(new MultiLangEnumBridge("线程被中断，原因是：%s", "CommonError_2", "isc-iscb-util"), CommonError.class);
	E INVALID_CHARSET = new E(new MultiLangEnumBridge("不支持的字符集：%s", "CommonError_3", "isc-iscb-util"), CommonError.class);
	E NO_SUCH_HASH_ALGO = new E(new MultiLangEnumBridge("不支持的哈希算法：%s", "CommonError_4", "isc-iscb-util"), CommonError.class);
	/**
	 * Uses positional arguments %1$s, %2$s and %3$s, which the template labels as the error text,
	 * the address and the status code.
	 */
	C UNKNOWN_SERVER_ERROR = new C(new MultiLangEnumBridge("服务器返回错误：%1$s（地址：%2$s，状态码：%3$s）", "CommonError_5", "isc-iscb-util"), CommonError.class);
}
