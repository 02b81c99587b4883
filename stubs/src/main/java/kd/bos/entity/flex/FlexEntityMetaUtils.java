package kd.bos.entity.flex;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.property.FlexProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.flex.FlexEntityMetaUtils，构造弹性域数据的类型。 */
public class FlexEntityMetaUtils {

    /**
     * 实体 entity 上弹性域字段 property 的数据类型：存于该字段的弹性域表，含主键 id、值 value（各字段值的 JSON），
     * 以及 flexProperties（bos_flex_property 的 id）各自的字段 flexfield（valuetype 3 为文本，其余为基础资料 id）。
     */
    public static FlexEntityType getBasedataPropFlexEntityType(String entity, String property, long flexTypeId,
            List<Long> flexProperties) {
        DynamicObjectType dataType = null;
        for (EntityType t : EntityMetadataCache.getDataEntityType(entity).getAllEntities().values()) {
            IDataEntityProperty p = t.getProperties().get(property);
            if (p instanceof FlexProp && ((FlexProp) p).getFlexTypeId() == flexTypeId) {
                dataType = ((FlexProp) p).getFlexDataType();
                break;
            }
        }
        if (dataType == null) {
            throw new IllegalArgumentException("No flex field " + property + " of flex type " + flexTypeId + " in " + entity);
        }
        FlexEntityType type = new FlexEntityType(dataType.getName());
        type.setAlias(dataType.getAlias());
        type.setDBRouteKey(dataType.getDBRouteKey());
        DynamicSimpleProperty id = new DynamicSimpleProperty("id", Long.class, 0L);
        id.setPrimaryKey(true);
        type.addProperty(id);
        type.addProperty(new DynamicSimpleProperty("value", String.class, null));
        for (Long flexPropertyId : flexProperties) {
            DynamicObject fp = QueryServiceHelper.queryOne("bos_flex_property", "flexfield,valuetype",
                    new QFilter[]{new QFilter("id", "=", flexPropertyId)});
            if (fp != null && fp.getString("flexfield") != null) {
                boolean text = "3".equals(fp.getString("valuetype"));
                type.addProperty(new DynamicSimpleProperty(fp.getString("flexfield"), text ? String.class : Long.class,
                        text ? null : 0L));
            }
        }
        return type;
    }
}
