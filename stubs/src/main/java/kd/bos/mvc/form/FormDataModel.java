package kd.bos.mvc.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的表单数据模型，取值和赋值都落在它持有的数据包上。 */
public class FormDataModel implements IDataModel {

    private final DynamicObject dataEntity;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
