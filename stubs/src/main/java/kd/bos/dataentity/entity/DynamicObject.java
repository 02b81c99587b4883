package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.entity.DynamicObject，
 * 按所属 DynamicObjectType 的属性名保存值：基础资料为嵌套 DynamicObject，分录为 DynamicObjectCollection，多语言为 LocaleString。
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pkValue) {
        this(type);
        IDataEntityProperty pk = pkProperty();
        if (pkValue != null && pk != null) {
            pk.setValue(this, pkValue);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** 所属的上级对象（分录行的单据头）。 */
    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(String.format("实体 %s 中不存在属性 %s", type.getName(), name));
        }
        return p;
    }

    /** 主键属性；类型未指定主键时为 id 属性。 */
    private IDataEntityProperty pkProperty() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk != null ? pk : type.getProperty("id");
    }

    public Object getPkValue() {
        IDataEntityProperty pk = pkProperty();
        return pk == null ? null : pk.getValue(this);
    }

    /** 按属性名取值；名称含 "." 且不是本类型的属性时按路径取引用对象的属性（如 "flow.number"），引用为空时得 null。 */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
                Object ref = get(name.substring(0, dot));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
            }
            p = property(name);
        }
        return p.getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    /** 按属性序号取值。 */
    public Object get(int index) {
        return type.getProperties().get(index).getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    /** 基础资料属性取其主键文本（如业务对象类型 bos_objecttype 的主键即实体编码）。 */
    public String getString(String name) {
        Object v = get(name);
        return ValueConverter.toStr(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    public long getLong(String name) {
        Long v = ValueConverter.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = ValueConverter.toInteger(get(name));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String name) {
        Boolean v = ValueConverter.toBoolean(get(name));
        return v != null && v;
    }

    public Date getDate(String name) {
        return ValueConverter.toDate(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return ValueConverter.toBigDecimal(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    /** 是否已直接保存了该属性的值（供属性类与 ORM 使用）。 */
    public boolean containsRawValue(String name) {
        return values.containsKey(name);
    }

    /** 直接读取保存的值，不做默认值处理（供属性类与 ORM 使用）。 */
    public Object getRawValue(String name) {
        return values.get(name);
    }

    /** 直接保存值，不做类型转换（供属性类与 ORM 使用）。 */
    public void setRawValue(String name, Object value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
