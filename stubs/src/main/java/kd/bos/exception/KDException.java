package kd.bos.exception;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的异常基类 kd.bos.exception.KDException。 */
public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
        if (cause != null) {
            initCause(cause);
        }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        if (code == null) {
            return null;
        }
        return args == null || args.length == 0 ? code.getMessage() : String.format(code.getMessage(), args);
    }
}
