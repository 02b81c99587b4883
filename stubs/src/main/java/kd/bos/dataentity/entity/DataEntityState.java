package kd.bos.dataentity.entity;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.entity.DataEntityState，记录实体对象是否从数据库加载。 */
public class DataEntityState {
    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
