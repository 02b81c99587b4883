package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.metadata.dynamicobject.DynamicProperty，动态实体属性：名称、列名、值类型，读写 DynamicObject 中的值。 */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private Class<?> propertyType;
    private LocaleString displayName;
    private int ordinal;
    private IDataEntityType parent;
    private boolean dbIgnore;
    private boolean mustInput;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (obj.containsRawValue(name)) {
            return obj.getRawValue(name);
        }
        return initValue(obj);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setRawValue(name, convertValue((DynamicObject) dataEntity, value));
        ((DynamicObject) dataEntity).getDataEntityState().setDirty(this, true);
    }

    /** 未赋值时的取值；集合类属性在此创建并保存空集合。 */
    protected Object initValue(DynamicObject obj) {
        return null;
    }

    /** 赋值前把值转换为本属性的类型。 */
    protected Object convertValue(DynamicObject obj, Object value) {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
