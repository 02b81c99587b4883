package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.OlapDataWriter，成批写数：每行先是各度量值，再是各维度成员；flush 时写入。 */
public class OlapDataWriter implements AutoCloseable {

    private final OlapServer server;
    private final String cubeName;
    private final SaveCommandInfo info;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    OlapDataWriter(OlapServer server, String cubeName, SaveCommandInfo info) {
        this.server = server;
        this.cubeName = cubeName;
        this.info = info;
    }

    public void setValues(Object[] values) {
        rows.add(values.clone());
    }

    public void flush() {
        server.save(cubeName, info.getDimensions(), info.getMeasures(), rows);
        rows.clear();
    }

    /** 未 flush 的行被丢弃。 */
    @Override
    public void close() {
        rows.clear();
    }
}
