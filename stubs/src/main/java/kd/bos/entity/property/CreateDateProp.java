package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.CreateDateProp，创建时间字段。 */
public class CreateDateProp extends DateTimeProp {

    public CreateDateProp() {
    }

    public CreateDateProp(String name) {
        super(name);
    }
}
