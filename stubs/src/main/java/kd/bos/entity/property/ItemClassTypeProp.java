package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.ItemClassTypeProp，多类别基础资料的类型字段，值为所选实体名，getItemTypes() 给出各可选实体的类型。 */
public class ItemClassTypeProp extends ComboProp {
    private final Map<String, IDataEntityType> itemTypes = new LinkedHashMap<>();

    public ItemClassTypeProp() {
    }

    public ItemClassTypeProp(String name) {
        super(name);
    }

    public Map<String, IDataEntityType> getItemTypes() {
        return itemTypes;
    }
}
