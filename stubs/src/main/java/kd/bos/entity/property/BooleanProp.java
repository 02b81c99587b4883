package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.BooleanProp，布尔字段，值为 boolean（默认 false）。 */
public class BooleanProp extends FieldProp {

    public BooleanProp() {
        this(null);
    }

    public BooleanProp(String name) {
        super(name, boolean.class, Boolean.FALSE);
    }
}
