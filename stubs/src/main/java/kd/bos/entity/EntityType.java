package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.EntityType，业务实体（单据头或分录）的类型。 */
public class EntityType extends DynamicObjectType {

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }
}
