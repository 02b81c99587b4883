/*
 * Contract for turning a metadata object into a document table, returned as a map keyed by the
 * table name.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.builder;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 集成对象文档中一类分录（属性、操作、事件、参数等）的信息，合并到文档数据 info 中
 */
public interface EntryInfoBuilder {

    Map<String, Object> build(DynamicObject meta);
}
