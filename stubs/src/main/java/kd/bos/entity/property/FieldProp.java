package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.FieldProp，普通字段属性（对应表中一列）的基类。 */
public class FieldProp extends DynamicSimpleProperty {

    public FieldProp() {
    }

    public FieldProp(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType, defaultValue);
    }
}
