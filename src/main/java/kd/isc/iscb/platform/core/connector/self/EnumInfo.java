/*
 * Describes a combo (enum) field, named "entity.field" or "entity.sub.field", as a map holding its
 * constants. The name is split at the last dot, and the entity part is resolved through
 * EntityInfo.loadEntity. The field's combo items become the constants. Any failure is returned as
 * an error map rather than thrown.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class EnumInfo {

    @SuppressWarnings({ "deprecation", "unchecked" })
    public static Map<String, Object> get(String name) {
        try{
            int i = name.lastIndexOf('.');
            if(i < 0){
                throw new KDBizException(String.format(
                        ResManager.loadKDString("不存在枚举对象：%s，请检查是否填写有误。", "EnumInfo_6", "isc-iscb-platform-core",
                                new Object[0]), name));
            }

            EntityType entity = EntityInfo.loadEntity(name.substring(0, i));
            ComboProp p = (ComboProp)entity.getProperties().get(name.substring(i + 1));
            if(p == null){
                return handlerError(name, new IscBizException(String.format(
                        ResManager.loadKDString("实体%1$s不存在%2$s枚举字段!", "EnumInfo_7", "isc-iscb-platform-core",
                                new Object[0]),
                        new Object[] { name.substring(0, i), name.substring(i + 1) })));
            }

            Map<String, Object> entityMap = new HashMap<>();

            entityMap.put("full_name", name);
            entityMap.put("name", Hash.mur32(name));
            entityMap.put("type", "ENUM");

            entityMap.put("title", EntityInfo.getTitle(entity) + "." + p.getDisplayName());

            List<Map<String, Object>> consts = getConsts(p);
            entityMap.put("consts", consts);
            entityMap.put("remark", CollectionUtils.isEmpty(consts) ? ResManager.loadKDString("该枚举未定义常量", "EnumInfo_5",
                            "isc-iscb-platform-core", new Object[0])
                            : null);
            return entityMap;

        } catch (Throwable e) {
            return handlerError(name, e);
        }
    }

    /**
     * Items whose value D.s turns into null are skipped. The index counts only kept items, so it
     * stays contiguous from 1. The label is the default item of the item's localized name.
     */
    private static List<Map<String, Object>> getConsts(ComboProp p) {
        List<ValueMapItem> vItems = p.getComboItems();
        List<Map<String, Object>> mapList = new ArrayList<>(vItems.size());
        int i = 1;
        for (ValueMapItem item : vItems) {
            String value = D.s(item.getValue());
            if (value == null) {
                continue;
            }

            Map<String, Object> map = new HashMap<>();

            map.put("index", i++);
            map.put("name", value);
            map.put("label", item.getName().getDefaultItem());

            mapList.add(map);
        }
        return mapList;
    }

    /**
     * "name" is the text after the last dot; for example, "bd_x.status" gives "status". With no
     * dot, lastIndexOf returns -1, so the whole name is used.
     */
    private static Map<String, Object> handlerError(String name, Throwable e) {
        Map<String, Object> entityMap = new HashMap<>();
        entityMap.put("full_name", name);
        entityMap.put("name", name.substring(name.lastIndexOf('.') + 1));
        entityMap.put("type", "ENUM");
        entityMap.put("error_stack", e);
        return entityMap;
    }
}
