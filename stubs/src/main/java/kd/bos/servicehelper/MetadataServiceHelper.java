package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.servicehelper.MetadataServiceHelper，按实体标识取宿主实体模型中的实体类型。 */
public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
