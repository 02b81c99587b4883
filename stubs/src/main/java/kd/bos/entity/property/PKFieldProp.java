package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.PKFieldProp，主键字段（id，列 fid，long）。 */
public class PKFieldProp extends LongProp {

    public PKFieldProp() {
        this("id");
    }

    public PKFieldProp(String name) {
        super(name);
        setPrimaryKey(true);
    }
}
