package kd.bos.olap.common;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.olap.common.CommandTypes，元数据命令的动作。 */
public enum CommandTypes {
    create
}
