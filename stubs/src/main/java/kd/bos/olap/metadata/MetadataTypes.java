package kd.bos.olap.metadata;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.metadata.MetadataTypes，OLAP 元数据的种类（多维数据集、维度、度量、维度成员）。 */
public enum MetadataTypes {
    Cube, Dimension, Measure, Member
}
