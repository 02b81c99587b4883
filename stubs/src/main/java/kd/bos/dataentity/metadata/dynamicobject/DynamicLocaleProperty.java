package kd.bos.dataentity.metadata.dynamicobject;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty，多语言行集合属性（宿主的 multilanguagetext）。 */
public class DynamicLocaleProperty extends DynamicCollectionProperty {

    public DynamicLocaleProperty() {
    }

    public DynamicLocaleProperty(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }
}
