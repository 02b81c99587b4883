package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.RefBillProp，单据引用字段：值为被引用单据（getBillEntityId()）的 DynamicObject。 */
public class RefBillProp extends DynamicComplexProperty {
    private String billEntityId;

    public RefBillProp() {
    }

    public RefBillProp(String name, String billEntityId) {
        setName(name);
        setPropertyType(DynamicObject.class);
        this.billEntityId = billEntityId;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        if (type == null && billEntityId != null) {
            type = EntityMetadataCache.getDataEntityType(billEntityId);
            setComplexType(type);
        }
        return type;
    }
}
