package kd.bos.algo;

import java.util.Iterator;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.algo.DataSet，可逐行读取、用完关闭的查询结果。 */
public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
