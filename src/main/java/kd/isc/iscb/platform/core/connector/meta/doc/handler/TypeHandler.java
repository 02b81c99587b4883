/*
 * Contract for building a metadata object's document data as a map for one kind of metadata.
 */
package kd.isc.iscb.platform.core.connector.meta.doc.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按集成对象的元数据类型组装导出文档（xml/metaEntity.xml）的数据
 */
public interface TypeHandler {

    Map<String, Object> handle(DynamicObject meta);
}
