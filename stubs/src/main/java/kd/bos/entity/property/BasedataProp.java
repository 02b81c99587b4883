package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.BasedataProp，基础资料引用：值为被引用实体的 DynamicObject，其 id 同时存于伴随属性"名称_id"（getRefIdProp()，与本属性同列）。赋 id 值时只设置伴随属性。 */
public class BasedataProp extends DynamicComplexProperty {
    private String baseEntityId;
    private DynamicSimpleProperty refIdProp;

    public BasedataProp() {
    }

    public BasedataProp(String name, String baseEntityId) {
        this(name, baseEntityId, false);
    }

    /** stringKey：被引用实体的主键是文本（如 sch_job）。 */
    public BasedataProp(String name, String baseEntityId, boolean stringKey) {
        setName(name);
        setPropertyType(DynamicObject.class);
        this.baseEntityId = baseEntityId;
        this.refIdProp = stringKey ? new TextProp(name + "_id") : new LongProp(name + "_id");
        this.refIdProp.setDbIgnore(true);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** 被引用实体的类型（首次使用时从 EntityMetadataCache 取）。 */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        if (type == null && baseEntityId != null) {
            type = EntityMetadataCache.getDataEntityType(baseEntityId);
            setComplexType(type);
        }
        return type;
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** 保存引用 id 的伴随属性（"名称_id"，isDbIgnore，列与本属性相同）。 */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public String getRefIdPropName() {
        return refIdProp == null ? getName() + "_id" : refIdProp.getName();
    }

    @Override
    public void setAlias(String alias) {
        super.setAlias(alias);
        if (refIdProp != null) {
            refIdProp.setAlias(alias);
        }
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        obj.getDataEntityState().setDirty(this, true);
        if (value instanceof DynamicObject) {
            obj.setRawValue(getName(), value);
            if (refIdProp != null) {
                refIdProp.setValue(obj, ((DynamicObject) value).getPkValue());
            }
        } else {
            obj.setRawValue(getName(), null);
            if (refIdProp != null) {
                refIdProp.setValue(obj, value);
            }
        }
    }
}
