package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.datamodel.IDataModel，表单的数据模型：表单正在编辑的数据包。 */
public interface IDataModel {

    MainEntityType getDataEntityType();

    DynamicObject getDataEntity();

    Object getValue(String name);

    void setValue(String name, Object value);
}
