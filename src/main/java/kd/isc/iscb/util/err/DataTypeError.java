/*
 * Holds the message for a date string that cannot be read, keyed DataTypeError_0, with the string
 * as its %s argument.
 */
package kd.isc.iscb.util.err;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 数据类型转换错误资源
 */
public interface DataTypeError extends ResourceBundle {
	E INVALID_DATE_STRING = new E(new MultiLangEnumBridge("无效的日期字符串：%s", "DataTypeError_0", "isc-iscb-util"), DataTypeError.class);
}
