package kd.bos.entity;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.EntryType，分录（行）的类型，名称为分录标识，表名为分录表。 */
public class EntryType extends EntityType {

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
