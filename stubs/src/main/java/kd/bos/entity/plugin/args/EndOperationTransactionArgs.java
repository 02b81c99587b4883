package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.plugin.args.EndOperationTransactionArgs，操作事务提交前的事件参数：操作标识及所操作的数据包。 */
public class EndOperationTransactionArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
