package kd.bos.olap.dataSources;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 OLAP 查询结果集的概要（行数）。 */
public class CellSet {

    private final int count;

    public CellSet(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
