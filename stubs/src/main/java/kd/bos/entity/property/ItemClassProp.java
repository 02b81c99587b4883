package kd.bos.entity.property;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.ItemClassProp，多类别基础资料：引用的实体由同一对象上类型字段（getTypePropName()）的值决定。 */
public class ItemClassProp extends BasedataProp {
    private String typePropName;

    public ItemClassProp() {
    }

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
