package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.entity.DataEntityState，记录实体对象是否从数据库加载，
 * 以及加载（或上次保存）后改过的属性（脏标记）：ORM 保存从库加载的对象时只写改过的属性。
 */
public class DataEntityState {
    private boolean fromDatabase;
    private final Set<String> dirty = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isDirty(IDataEntityProperty prop) {
        return dirty.contains(prop.getName());
    }

    public void setDirty(IDataEntityProperty prop, boolean newValue) {
        if (newValue) {
            dirty.add(prop.getName());
        } else {
            dirty.remove(prop.getName());
        }
    }

    /** false：清除全部脏标记（加载、保存之后） */
    public void setDirty(boolean newValue) {
        if (!newValue) {
            dirty.clear();
        }
    }
}
