package kd.bos.entity.operate.result;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.operate.result.IOperateInfo，一条操作错误或校验信息。 */
public interface IOperateInfo {

    Object getPkValue();

    String getTitle();

    String getMessage();
}
