package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ValueConverter;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty，简单值属性（文本、数值、日期等），赋值时转换为属性类型。 */
public class DynamicSimpleProperty extends DynamicProperty {
    private Object defaultValue;
    private boolean primaryKey;
    private int dbType;

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name, propertyType);
        this.defaultValue = defaultValue;
        this.dbType = dbTypeOf(propertyType);
    }

    private static int dbTypeOf(Class<?> type) {
        if (type == long.class || type == Long.class) {
            return Types.BIGINT;
        }
        if (type == int.class || type == Integer.class) {
            return Types.INTEGER;
        }
        if (type == boolean.class || type == Boolean.class) {
            return Types.CHAR;
        }
        if (type == BigDecimal.class) {
            return Types.DECIMAL;
        }
        if (type == Date.class) {
            return Types.TIMESTAMP;
        }
        return Types.VARCHAR;
    }

    @Override
    public void setPropertyType(Class<?> propertyType) {
        super.setPropertyType(propertyType);
        this.dbType = dbTypeOf(propertyType);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** java.sql.Types 中的类型 */
    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    @Override
    protected Object initValue(DynamicObject obj) {
        return defaultValue;
    }

    @Override
    protected Object convertValue(DynamicObject obj, Object value) {
        Object v = ValueConverter.convert(value, getPropertyType());
        return v == null ? defaultValue : v;
    }
}
