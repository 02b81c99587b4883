package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.entity.property.MulComboProp，多选下拉字段，值为以逗号包围并分隔的各选项值（如 ",a,b,"）。 */
public class MulComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public MulComboProp() {
        this(null);
    }

    public MulComboProp(String name) {
        super(name, String.class, "");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
