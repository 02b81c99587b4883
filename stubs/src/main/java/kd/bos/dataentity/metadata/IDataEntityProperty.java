package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.metadata.IDataEntityProperty，实体属性（名称、列名、值类型，按属性读写实体值）。 */
public interface IDataEntityProperty {

    String getName();

    /** 物理列名 */
    String getAlias();

    Class<?> getPropertyType();

    LocaleString getDisplayName();

    int getOrdinal();

    IDataEntityType getParent();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
