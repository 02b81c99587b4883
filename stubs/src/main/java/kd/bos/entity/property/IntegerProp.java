package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.IntegerProp，整数字段，值为 int（默认 0）。 */
public class IntegerProp extends FieldProp {

    public IntegerProp() {
        this(null);
    }

    public IntegerProp(String name) {
        super(name, int.class, 0);
    }
}
