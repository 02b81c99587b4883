/*
 * Contract for event-source metadata: a name-to-MetaType list of sources, and per-source metadata
 * rows read from a DynamicObject.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.server.MetaType;

/**
 * 事件源的元数据：清单（资源类型/编码）及单个事件源的元数据信息
 */
public interface MetaRetriever {

    Map<String, MetaType> getMetaList();

    List<Map<String, Object>> getMetaInfo(DynamicObject obj);
}
