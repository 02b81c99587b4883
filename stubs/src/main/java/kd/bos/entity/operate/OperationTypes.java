package kd.bos.entity.operate;

import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的操作类型全集。 */
public class OperationTypes {

    private final List<OperationType> opTypes;

    public OperationTypes(List<OperationType> opTypes) {
        this.opTypes = opTypes;
    }

    public List<OperationType> getOpTypes() {
        return opTypes;
    }
}
