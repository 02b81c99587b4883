package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.MainEntityType，主实体（单据/基础资料）的类型，含各层分录类型。 */
public class MainEntityType extends EntityType {

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** 本实体及其各层分录的类型，按名称（主实体名、分录标识）索引。 */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntries(this, all);
        return all;
    }

    private static void collectEntries(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getItemType() instanceof EntityType) {
                EntityType entry = (EntityType) ((EntryProp) p).getItemType();
                all.put(entry.getName(), entry);
                collectEntries(entry, all);
            }
        }
    }
}
