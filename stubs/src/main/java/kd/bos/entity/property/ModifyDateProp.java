package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.ModifyDateProp，修改时间字段。 */
public class ModifyDateProp extends DateTimeProp {

    public ModifyDateProp() {
    }

    public ModifyDateProp(String name) {
        super(name);
    }
}
