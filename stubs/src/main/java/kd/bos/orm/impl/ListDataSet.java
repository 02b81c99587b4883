package kd.bos.orm.impl;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** 替身：内存里的 DataSet，逐行返回 ORM 查出的平铺行。 */
public class ListDataSet implements DataSet {

    private final Iterator<DynamicObject> rows;

    public ListDataSet(DynamicObjectCollection rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        final DynamicObject row = rows.next();
        return field -> row.get(field);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void close() {
        // 数据已在内存中，无连接可关
    }
}
