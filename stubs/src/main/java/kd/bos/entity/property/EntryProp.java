package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.EntryProp，分录属性：值为行类型 getItemType()（EntryType）的 DynamicObjectCollection。 */
public class EntryProp extends DynamicCollectionProperty {
    private boolean entryMustInput;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public boolean isEntryMustInput() {
        return entryMustInput;
    }
}
