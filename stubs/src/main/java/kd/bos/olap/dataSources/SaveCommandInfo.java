package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.SaveCommandInfo，写数：按哪些维度定位单元格、写哪些度量。 */
public class SaveCommandInfo extends CommandInfo {

    private List<String> dimensions = new ArrayList<String>();
    private String[] measures = new String[0];

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = new ArrayList<String>(dimensions);
    }

    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures.clone();
    }
}
