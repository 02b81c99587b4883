package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty，引用另一实体的属性，值为嵌套的 DynamicObject。 */
public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    @Override
    protected Object convertValue(DynamicObject obj, Object value) {
        return value instanceof DynamicObject ? value : null;
    }
}
