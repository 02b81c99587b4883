package kd.bos.exception;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的业务异常 kd.bos.exception.KDBizException。 */
public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException() {
        this((String) null);
    }

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }
}
