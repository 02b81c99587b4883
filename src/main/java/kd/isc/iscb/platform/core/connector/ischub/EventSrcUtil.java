/*
 * Resolves event-source integration objects whose full name has the form "entity/number". getList
 * merges the metadata lists of the MetaRetriever of every ResourceType. getMataInfo loads the
 * named record and passes it to the retriever of the ResourceType whose constant matches the
 * record's entity name. A name without a slash, or a number with no matching record, raises
 * IscBizException.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;

public class EventSrcUtil {

    /**
     * 获取元数据列表
     */
    public static Map<String, MetaType> getList() {
        // On a duplicate key, putAll lets the entry from a later ResourceType replace the earlier
        // one.
        Map<String, MetaType> metaList = new HashMap<>(128);
        for (ResourceType type : ResourceType.values()) {
            // 根据不同resourceType获取不同MetaRetriever
            metaList.putAll(type.getMetaRetriever().getMetaList());
        }
        return metaList;
    }

    /**
     * 获取元数据信息
     *
     * @param fullname 格式：元数据编码/数据编码
     */
    public static List<Map<String, Object>> getMataInfo(String fullname) {
        DynamicObject obj = retrieveEventSrcObject(fullname);
        // Enum valueOf throws IllegalArgumentException when the loaded record's entity name is not
        // a ResourceType constant.
        ResourceType resourceType = ResourceType.valueOf(obj.getDataEntityType().getName());
        return resourceType.getMetaRetriever().getMetaInfo(obj);
    }

    public static DynamicObject retrieveEventSrcObject(String fullname) {
        if (!fullname.contains("/")) {
            throw new IscBizException(String.format(ResManager.loadKDString("事件源集成对象全名不合法，正确格式应该为【元数据编码/数据编码】，而当前全名为：%s", "EventSrcUtil_4", "isc-iscb-platform-core"), fullname));
        }

        // Only the first segment is the entity, and the number keeps any further slashes:
        // "isc_data_source/a/b" gives entity "isc_data_source" and number "a/b".
        String[] split = fullname.split("/");
        String entity = split[0];
        String number = fullname.substring(entity.length() + 1);
        return getDynamicObject(number, EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject getDynamicObject(String number, MainEntityType entityType) {
        QFilter qFilter = new QFilter("number", "=", number);
        // The existence check comes first, so a missing number produces a message with the
        // entity's display name.
        if (QueryServiceHelper.exists(entityType.getName(), new QFilter[]{qFilter})) {
            return BusinessDataServiceHelper.loadSingleFromCache(entityType.getName(), new QFilter[]{qFilter});
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("编码为%1$s的%2$s不存在。", "EventSrcUtil_5", "isc-iscb-platform-core"),number,entityType.getDisplayName()));
        }
    }
}
