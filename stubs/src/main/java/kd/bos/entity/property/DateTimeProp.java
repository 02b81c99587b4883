package kd.bos.entity.property;

import java.util.Date;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.DateTimeProp，日期时间字段，值为 java.util.Date。 */
public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        this(null);
    }

    public DateTimeProp(String name) {
        super(name, Date.class, null);
    }
}
