package kd.bos.exception;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的错误码 kd.bos.exception.ErrorCode。 */
public class ErrorCode {
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
