package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.metadata.IDataEntityType，实体类型（名称、表名、属性集合、父实体）。 */
public interface IDataEntityType {

    String getName();

    /** 物理表名 */
    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    IDataEntityProperty getPrimaryKey();

    String getDBRouteKey();
}
