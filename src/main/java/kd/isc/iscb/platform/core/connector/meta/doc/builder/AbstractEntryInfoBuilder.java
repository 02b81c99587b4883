/*
 * Template for turning one entry collection of a metadata object into a document table. Subclasses
 * supply the entry name, the output key and a column map. build walks the rows in order, numbers
 * each one starting at 1, and copies the mapped fields as strings.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.meta.doc.Const;
import kd.isc.iscb.util.dt.D;

/**
 * 把集成对象的一个分录逐行转为文档表格的行：序号 index 及各列（列名 -> 分录字段）
 */
public abstract class AbstractEntryInfoBuilder implements EntryInfoBuilder, Const {

    /** 分录标识 */
    protected abstract String getEntryName();

    /** 文档数据中表格的键 */
    protected abstract String getTableKey();

    /** 表格列名 -> 分录字段 */
    protected abstract String[][] getColumns();

    @Override
    public Map<String, Object> build(DynamicObject meta) {
        List<Map<String, Object>> table = new ArrayList<Map<String, Object>>();
        int index = 0;
        for (DynamicObject row : meta.getDynamicObjectCollection(getEntryName())) {
            Map<String, Object> item = new HashMap<String, Object>(8);
            // The pre-increment makes the first row number 1.
            item.put(INDEX, ++index);
            for (String[] column : getColumns()) {
                // column[0] is the output column and column[1] is the entry field. D.s converts
                // each value to text.
                item.put(column[0], D.s(row.get(column[1])));
            }
            table.add(item);
        }
        Map<String, Object> info = new HashMap<String, Object>(2);
        // A single-key map lets several builders' tables be merged into one info map.
        info.put(getTableKey(), table);
        return info;
    }
}
