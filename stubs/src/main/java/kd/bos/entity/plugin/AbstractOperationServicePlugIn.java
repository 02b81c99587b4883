package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.plugin.AbstractOperationServicePlugIn，操作插件的基类；宿主在执行操作的事务内、提交前调用 endOperationTransaction。 */
public abstract class AbstractOperationServicePlugIn {

    /** 事件的默认处理：什么也不做，由子类按需覆盖。 */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 默认不处理
    }
}
