package com.huawei.it.eip.ump.common.exception;

/** 替身：代替华为 MQS（UMP）客户端的异常 com.huawei.it.eip.ump.common.exception.UmpException。 */
public class UmpException extends Exception {

    private static final long serialVersionUID = 1L;

    public UmpException(String message) {
        super(message);
    }

    public UmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
