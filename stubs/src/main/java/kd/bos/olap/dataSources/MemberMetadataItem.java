package kd.bos.olap.dataSources;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.dataSources.MemberMetadataItem，元数据命令中的一个维度成员。 */
public class MemberMetadataItem extends MetadataItem {
}
