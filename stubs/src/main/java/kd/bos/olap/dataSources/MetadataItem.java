package kd.bos.olap.dataSources;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.MetadataItem，元数据命令中的一项（按名称）。 */
public class MetadataItem {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
