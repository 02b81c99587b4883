package kd.bos.olap.dataSources;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 OLAP 命令描述的基类（函数、元数据、保存、查询）。 */
public abstract class CommandInfo {
}
