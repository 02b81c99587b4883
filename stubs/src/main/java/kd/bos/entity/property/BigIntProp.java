package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.BigIntProp，大整数字段，值为 long（默认 0）。 */
public class BigIntProp extends FieldProp {

    public BigIntProp() {
        this(null);
    }

    public BigIntProp(String name) {
        super(name, long.class, 0L);
    }
}
