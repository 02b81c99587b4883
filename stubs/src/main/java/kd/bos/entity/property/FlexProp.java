package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.FlexProp，弹性域（辅助属性）字段：依附于基础资料字段 getBasePropertyKey()，数据存于弹性域表 getFlexDataType()。 */
public class FlexProp extends BasedataProp {
    private long flexTypeId;
    private String basePropertyKey;
    private DynamicObjectType flexDataType;

    public FlexProp() {
    }

    public FlexProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public long getFlexTypeId() {
        return flexTypeId;
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public DynamicObjectType getFlexDataType() {
        return flexDataType;
    }
}
