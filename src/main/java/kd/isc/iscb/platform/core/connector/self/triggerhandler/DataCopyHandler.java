/*
 * Starts a data copy for a trigger by handing its values to DataCopyOpenApi.start.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;

/**
 * 数据拷贝事件触发处理类
 *
 */
public class DataCopyHandler implements TriggerHandler {
    @Override
    public Object handle(long triggerId, List<?> values) {
        // Raw cast, so element types are not checked here.
        return DataCopyOpenApi.start(triggerId, (List) values);
    }
}
