package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.metadata.MetadataTypes;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.MetadataCommandInfo，创建元数据：
 * 多维数据集（名称）、维度或度量（所有者为数据集）、维度成员（所有者为“数据集.维度”，或连接的数据集下的维度）；
 * 名称取 name，或逐个取 items。
 */
public class MetadataCommandInfo extends CommandInfo {

    private MetadataTypes metadataType;
    private CommandTypes action;
    private String name;
    private String ownerUniqueName;
    private final List<MetadataItem> items = new ArrayList<MetadataItem>();

    public MetadataTypes getMetadataType() {
        return metadataType;
    }

    public void setMetadataType(MetadataTypes metadataType) {
        this.metadataType = metadataType;
    }

    public CommandTypes getAction() {
        return action;
    }

    public void setAction(CommandTypes action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
    }

    public List<MetadataItem> getItems() {
        return items;
    }
}
