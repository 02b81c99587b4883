package kd.bos.olap.dataSources;

import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.OlapDataReader，逐行读取查询结果：先是各度量，再是各维度成员。 */
public class OlapDataReader implements AutoCloseable {

    private final List<Object[]> rows;
    private final int fieldCount;
    private int index = -1;

    OlapDataReader(List<Object[]> rows, int fieldCount) {
        this.rows = rows;
        this.fieldCount = fieldCount;
    }

    public int getFieldCount() {
        return fieldCount;
    }

    public boolean next() {
        if (index + 1 >= rows.size()) {
            index = rows.size();
            return false;
        }
        index++;
        return true;
    }

    public void getValues(Object[] values) {
        if (index < 0 || index >= rows.size()) {
            throw new IllegalStateException("No current row.");
        }
        Object[] row = rows.get(index);
        System.arraycopy(row, 0, values, 0, Math.min(values.length, row.length));
    }

    @Override
    public void close() {
        index = rows.size();
    }
}
