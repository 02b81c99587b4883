package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.MulBasedataProp，多选基础资料：值为行集合，每行有主键 pkid 和引用基础资料的 fbasedataid（BasedataProp）；行类型的表名为多选表。 */
public class MulBasedataProp extends DynamicCollectionProperty {
    public static final String PK = "pkid";
    public static final String BASEDATA = "fbasedataid";

    private String baseEntityId;

    public MulBasedataProp() {
    }

    /** 建立行类型（名称为属性名，表名 table）：pkid（列 fpkid）与 fbasedataid（列 fbasedataid）。 */
    public MulBasedataProp(String name, String baseEntityId, String table) {
        setName(name);
        setPropertyType(MulBasedataDynamicObjectCollection.class);
        this.baseEntityId = baseEntityId;
        DynamicObjectType row = new DynamicObjectType(name);
        row.setAlias(table);
        PKFieldProp pk = new PKFieldProp(PK);
        pk.setAlias("fpkid");
        row.addProperty(pk);
        BasedataProp ref = new BasedataProp(BASEDATA, baseEntityId);
        ref.setAlias("fbasedataid");
        row.addProperty(ref);
        row.addProperty(ref.getRefIdProp());
        setItemType(row);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** 被引用的基础资料类型。 */
    public DynamicObjectType getComplexType() {
        return ((BasedataProp) getItemType().getProperty(BASEDATA)).getComplexType();
    }

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject parent) {
        return new MulBasedataDynamicObjectCollection(getItemType(), parent);
    }

    /** 加入的若是基础资料对象本身（不是行），包装成一行。 */
    @Override
    protected DynamicObject toRow(DynamicObject o) {
        if (o.getDynamicObjectType() == getItemType()) {
            return o;
        }
        DynamicObject row = new DynamicObject(getItemType());
        row.set(BASEDATA, o);
        return row;
    }
}
