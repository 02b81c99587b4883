package kd.bos.metadata.dao;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.metadata.dao.MetaCategory，设计元数据的种类（表单、实体）。 */
public enum MetaCategory {
    Form, Entity
}
