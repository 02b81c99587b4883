/*
 * Public entry point that raises a user-defined event by its schema number. It resolves the schema
 * through UserDefinedEvent.getSchema, fails with IscBizException for an unknown number, and
 * otherwise delegates to EventUtil.saveUserDefinedEventLog with the schema's configuration object.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.UserDefinedEvent;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成业务云解决方案API
 */
public class HubApiService {

    /**
     * 事件接口
     *
     * @param eventNumber 自定义事件schema编码
     * @param action      事件操作
     * @param params      事件参数
     */
    public static List<Long> raiseEvent(String eventNumber, String action, Map<String, Object> params) {
        UserDefinedEvent userDefinedEvent = UserDefinedEvent.getSchema(eventNumber);
        if (userDefinedEvent == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("不存在编码为【%s】的自定义事件", "HubApiService_2", "isc-iscb-platform-core"), eventNumber));
        }

        // The call also throws when no scheme is bound to this action.
        return EventUtil.saveUserDefinedEventLog(userDefinedEvent.getCfg(), action, params);
    }
}
