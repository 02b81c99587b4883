package kd.bos.flex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.property.FlexProp;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.flex.FlexService，弹性域数据服务。
 * 一种弹性域（flexTypeId）的数据存于实体模型中该弹性域字段的数据表（fid, fvalue），fvalue 为各字段值的 JSON（按字段名排序）；
 * 相同的值只存一行。
 */
public class FlexService {

    private static final Map<Long, DynamicObjectType> DATA_TYPES = new ConcurrentHashMap<Long, DynamicObjectType>();

    /** 基础资料 baseEntity 的记录 pk 在字段 flexProperty 上启用的弹性域属性（bos_flex_property 的 id）。 */
    public static List<Long> getBaseUseFlexProperties(String baseEntity, Object pk, String flexProperty) {
        List<Long> ids = new ArrayList<Long>();
        if (flexProperty == null || pk == null) {
            return ids;
        }
        DynamicObject base = BusinessDataServiceHelper.loadSingle(baseEntity, new QFilter[] { new QFilter("id", "=", pk) });
        Object value = base == null ? null : base.get(flexProperty);
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object ref = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row;
                addId(ids, ref);
            }
        } else {
            addId(ids, value);
        }
        return ids;
    }

    private static void addId(List<Long> ids, Object ref) {
        Object id = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        if (id != null && !"0".equals(id.toString())) {
            ids.add(Long.valueOf(id.toString()));
        }
    }

    /** 保存弹性域数据，为每条数据设置 id（已有相同的值时取已有行的 id）。 */
    public static void batchSaveFlexData(long flexTypeId, List<FlexEntireData> datas) {
        DynamicObjectType type = dataType(flexTypeId);
        String table = type.getAlias();
        DBRoute route = DBRoute.of(type.getDBRouteKey() == null ? "sys" : type.getDBRouteKey());
        for (FlexEntireData data : datas) {
            Map<String, Object> values = new TreeMap<String, Object>();
            for (FlexEntireData.FlexData f : data.getFlexDatas()) {
                values.put(f.getFlexField(), f.getValue());
            }
            String value = JSON.toJSONString(values);
            Long existing = DB.query(route, "SELECT fid FROM " + table + " WHERE fvalue = ?", new Object[]{value},
                    rs -> rs.next() ? rs.getLong(1) : null);
            if (existing != null) {
                data.setId(existing);
                continue;
            }
            long id = data.getId() != 0L ? data.getId() : IDService.get().genLongId();
            DB.execute(route, "INSERT INTO " + table + " (fid, fvalue) VALUES (?, ?)", new Object[]{id, value});
            data.setId(id);
        }
    }

    /** 实体模型中弹性域类型为 flexTypeId 的弹性域字段的数据类型。 */
    private static DynamicObjectType dataType(long flexTypeId) {
        DynamicObjectType type = DATA_TYPES.get(flexTypeId);
        if (type != null) {
            return type;
        }
        for (String entity : EntityMetadataCache.getEntityNames()) {
            for (EntityType t : EntityMetadataCache.getDataEntityType(entity).getAllEntities().values()) {
                for (IDataEntityProperty p : t.getProperties()) {
                    if (p instanceof FlexProp && ((FlexProp) p).getFlexTypeId() == flexTypeId
                            && ((FlexProp) p).getFlexDataType() != null) {
                        DATA_TYPES.put(flexTypeId, ((FlexProp) p).getFlexDataType());
                        return ((FlexProp) p).getFlexDataType();
                    }
                }
            }
        }
        throw new IllegalArgumentException("No flex field of flex type " + flexTypeId + " in the entity model.");
    }
}
