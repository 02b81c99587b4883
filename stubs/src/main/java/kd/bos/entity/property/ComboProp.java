package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.ComboProp，下拉字段，值为下拉项的值（String），含下拉项列表。 */
public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        this(null);
    }

    public ComboProp(String name) {
        super(name, String.class, "");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** 下拉值对应的显示名称，没有该值时为 null。 */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
