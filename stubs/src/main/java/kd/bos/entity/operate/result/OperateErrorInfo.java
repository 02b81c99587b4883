package kd.bos.entity.operate.result;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.operate.result.OperateErrorInfo，操作失败时对某个对象的错误信息。 */
public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String title;
    private final String message;

    public OperateErrorInfo(Object pkValue, String title, String message) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
