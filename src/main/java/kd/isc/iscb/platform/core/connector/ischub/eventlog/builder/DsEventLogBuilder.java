/*
 * Builds the data published for a data-source event: the source's base info, selected fields of
 * its connection configuration, and error text when a failure was given. The source's number and
 * id identify the event source to the base builder.
 */
package kd.isc.iscb.platform.core.connector.ischub.eventlog.builder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据源的事件（连接活跃/异常）：数据为数据源及其连接的信息、错误
 */
public class DsEventLogBuilder extends AbstractEventLogBuilder {

    private final DynamicObject dataSource;
    private final DynamicObject connectionCfg;
    private final Throwable error;

    public DsEventLogBuilder(DynamicObject dataSource, DynamicObject connectionCfg, String action,
            List<EventRequest> requestList, Throwable error) {
        // dataSource must be non-null, because its number and id are read before any field is set.
        super(ResourceType.isc_data_source.name(), dataSource.getString("number"), dataSource.getLong("id"), action,
                requestList);
        this.dataSource = dataSource;
        this.connectionCfg = connectionCfg;
        this.error = error;
    }

    @Override
    public Map<String, Object> constructRequestData() {
        Map<String, Object> data = getBaseInfo(dataSource);
        // Each value is read directly from the connection config under the same key or a
        // conn_-prefixed key.
        data.put("conn_type", connectionCfg.get("database_type"));
        data.put("conn_state", connectionCfg.get("state"));
        data.put("conn_id", connectionCfg.getPkValue());
        data.put("conn_number", connectionCfg.getString("number"));
        data.put("conn_name", connectionCfg.get("name"));
        data.put("server_ip", connectionCfg.get("server_ip"));
        data.put("server_port", connectionCfg.get("server_port"));
        data.put("http_protocal", connectionCfg.get("http_protocal"));
        // Error keys appear only when an exception was supplied.
        if (error != null) {
            data.put("$error", error.getMessage());
            data.put("$error_tag", StringUtil.toString(error));
        }
        return data;
    }
}
