package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.VarcharProp，定长文本字段（也用作文本主键）。 */
public class VarcharProp extends TextProp {

    public VarcharProp() {
    }

    public VarcharProp(String name) {
        super(name);
    }
}
