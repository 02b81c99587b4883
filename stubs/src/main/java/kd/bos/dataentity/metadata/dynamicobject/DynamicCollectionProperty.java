package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty，集合属性（分录），值为行类型 itemType 的 DynamicObjectCollection。 */
public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** 新建本属性的空集合，parent 为所属对象。 */
    protected DynamicObjectCollection newCollection(DynamicObject parent) {
        return new DynamicObjectCollection(itemType, parent);
    }

    @Override
    protected Object initValue(DynamicObject obj) {
        DynamicObjectCollection rows = newCollection(obj);
        obj.setRawValue(getName(), rows);
        return rows;
    }

    /** 集合原样保存（若为本属性的集合）或复制各行；其它值（null、0 等）得到空集合。 */
    @Override
    protected Object convertValue(DynamicObject obj, Object value) {
        if (value instanceof DynamicObjectCollection
                && ((DynamicObjectCollection) value).getDynamicObjectType() == itemType) {
            ((DynamicObjectCollection) value).setParent(obj);
            return value;
        }
        DynamicObjectCollection rows = newCollection(obj);
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o instanceof DynamicObject) {
                    rows.add(toRow((DynamicObject) o));
                }
            }
        }
        return rows;
    }

    /** 把加入集合的对象转为行；普通分录行原样加入。 */
    protected DynamicObject toRow(DynamicObject o) {
        return o;
    }
}
