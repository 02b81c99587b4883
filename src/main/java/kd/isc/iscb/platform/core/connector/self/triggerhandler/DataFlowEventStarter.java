package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.bean.EachTriggerInfo;

/**
 * 数据流事件触发处理类工厂接口，各版本需实现
 * 可通过DataFlowHandler.getDataFlowEventStarter()获取实现类
 *
 */
public interface DataFlowEventStarter {
    /**
     * 启动数据流事件
     *
     * @param dataFlowTriggerId    数据流事件id
     * @param values 事件内容
     */
    long[] start(long dataFlowTriggerId, List<Map<String, Object>> values);

    /**
     * 通过dataFlowTriggerId获取一个EachTriggerInfo对象
     *
     * @param dbLinkId             数据库
     * @param dataFlowTriggerId    数据流事件id
     */
    EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId);

}
