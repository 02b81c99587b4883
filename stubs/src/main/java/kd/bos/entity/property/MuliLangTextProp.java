package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.MuliLangTextProp，多语言文本字段，值为 OrmLocaleValue（语言 -> 文本）；赋 String 时设置中文值。 */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        this(null);
    }

    public MuliLangTextProp(String name) {
        super(name);
        setPropertyType(ILocaleString.class);
        setDefaultValue(null);
    }

    @Override
    protected Object initValue(DynamicObject obj) {
        OrmLocaleValue v = new OrmLocaleValue();
        obj.setRawValue(getName(), v);
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Object convertValue(DynamicObject obj, Object value) {
        OrmLocaleValue v = new OrmLocaleValue();
        if (value instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
                v.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else if (value != null) {
            Object old = obj.getRawValue(getName());
            if (old instanceof Map) {
                v.putAll((Map<String, String>) old);
            }
            v.setLocaleValue(value.toString());
        }
        return v;
    }
}
