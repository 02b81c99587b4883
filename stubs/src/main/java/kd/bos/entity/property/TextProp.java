package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.TextProp，文本字段，值为 String（默认空串）。 */
public class TextProp extends FieldProp {

    public TextProp() {
        this(null);
    }

    public TextProp(String name) {
        super(name, String.class, "");
    }
}
