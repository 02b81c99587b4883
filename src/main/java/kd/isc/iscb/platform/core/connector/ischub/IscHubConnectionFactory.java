/*
 * Hub connection factory that supports only event-source integration objects. Metadata lists and
 * event-source info come from EventSrcUtil, attach and detach go to EventUtil without using the
 * connection or iscHub arguments, and entity or enum queries throw UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.MetaType;

public class IscHubConnectionFactory implements ConnectionFactory {

    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        // The wrapper keeps this factory and the config, so later calls are routed back here.
        return new ConnectionWrapper(this, cfg);
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        // The same merged list is returned whatever connection is passed.
        return EventSrcUtil.getList();
    }

    @Override
    public List<Map<String, Object>> getEventSrcInfo(ConnectionWrapper cn, String name) {
        return EventSrcUtil.getMataInfo(name);
    }

    /**
     * The body is empty, so a connection test never fails.
     */
    @Override
    public void test(ConnectionWrapper cn) {
    }

    @Override
    public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        // The binding is global to the current account and tenant, because the connection is not
        // part of the stored key.
        EventUtil.attachEvents(type, triggerId, entity, events, requires);
    }

    @Override
    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
        EventUtil.detachEvents(type, triggerId, entity);
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        // Only the EVT_RSC type is reported as having metadata; the full name is not checked.
        return MetaType.EVT_RSC.name().equals(type);
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        // Entity info is not offered because the hub exposes only event sources.
        throw new UnsupportedOperationException(ResManager.loadKDString("集成云HUB数据源只支持同步事件源类型的集成对象", "IscHubConnectionFactory_0", "isc-iscb-platform-core"));
    }

    @Override
    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException(ResManager.loadKDString("集成云HUB数据源只支持同步事件源类型的集成对象", "IscHubConnectionFactory_0", "isc-iscb-platform-core"));
    }
}
