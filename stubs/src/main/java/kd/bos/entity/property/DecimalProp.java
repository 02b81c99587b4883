package kd.bos.entity.property;

import java.math.BigDecimal;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.DecimalProp，小数字段，值为 BigDecimal（默认 0）。 */
public class DecimalProp extends FieldProp {

    public DecimalProp() {
        this(null);
    }

    public DecimalProp(String name) {
        super(name, BigDecimal.class, BigDecimal.ZERO);
    }
}
