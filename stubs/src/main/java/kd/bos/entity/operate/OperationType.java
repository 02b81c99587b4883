package kd.bos.entity.operate;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.operate.OperationType，一种操作类型（标识、名称、是否实体操作）。 */
public class OperationType {

    private final String id;
    private final String name;
    private final boolean entityOperation;

    public OperationType(String id, String name, boolean entityOperation) {
        this.id = id;
        this.name = name;
        this.entityOperation = entityOperation;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** 实体操作：修改数据库中的数据；否则为只作用于界面的表单操作。 */
    public boolean isEntityOperation() {
        return entityOperation;
    }
}
