package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.entity.DynamicObjectCollection，分录行或查询结果的列表，行的类型为 getDynamicObjectType()。 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    /** 最上层的所属对象（单据头）。 */
    public DynamicObject getRootEntity() {
        Object p = parent;
        while (p instanceof DynamicObject && ((DynamicObject) p).getParent() instanceof DynamicObject) {
            p = ((DynamicObject) p).getParent();
        }
        return p instanceof DynamicObject ? (DynamicObject) p : null;
    }

    /** 新建一行（行类型为本集合的类型）并加入集合。 */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}
