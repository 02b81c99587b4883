/*
 * Runs data flow triggers through a DataFlowEventStarter chosen once at class load. It is an
 * implementation loaded by reflection when that class is present, otherwise a stub whose every
 * method throws. The instance methods just delegate to that shared starter, and isDataFlowReady
 * lets callers learn beforehand which one they got.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.bean.EachTriggerInfo;

/**
 * 数据流事件触发处理类
 * 实现类无法加载时使用默认实现，调用时抛出异常
 *
 */
public class DataFlowHandler implements TriggerHandler {
    /**
     * Shared by all instances and set exactly once, in the static block, by either branch, so it
     * is never null afterwards.
     */
    private static DataFlowEventStarter dataFlowEventStarter;
    private static Log logger = LogFactory.getLog(DataFlowHandler.class);
    /**
     * True only if the reflective load, instantiation and cast all succeeded.
     */
    private static boolean dataFlowReady;

    static {
        try {
            // Any Throwable, whether from a missing class, a missing public no-arg constructor or
            // a failed cast, drops to the fallback below.
            Class<?> dataFlowClass = Class.forName("kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl");
            dataFlowEventStarter = (DataFlowEventStarter) dataFlowClass.newInstance();
            dataFlowReady = true;
        } catch (Throwable e) {
            logger.warn("数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl实例化异常：", e);
            dataFlowEventStarter = defaultStarter();
            dataFlowReady = false;
        }
    }

    /**
     * With this fallback the class still initializes. The failure surfaces as
     * UnsupportedOperationException only when a data flow is started or looked up.
     */
    private static DataFlowEventStarter defaultStarter() {
        return new DataFlowEventStarter() {
            @Override
            public long[] start(long dataFlowTriggerId, List<Map<String, Object>> list) {
                throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
            }

            @Override
            public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId) {
                throw new UnsupportedOperationException(ResManager.loadKDString("找不到数据流事件触发处理类kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl", "DataFlowHandler_0", "isc-iscb-platform-core", new Object[0]));
            }
        };
    }

    /**
     * 通过dataFlowTriggerId获取一个EachTriggerInfo对象
     *
     * @param dbLinkId          DbLink的Id
     * @param dataFlowTriggerId 数据流触发器Id
     * @return 返回指定的EachTriggerInfo对象
     */
    public EachTriggerInfo findEventTriggerInfo(long dbLinkId, long dataFlowTriggerId) {
        return dataFlowEventStarter.findEventTriggerInfo(dbLinkId, dataFlowTriggerId);
    }

    @Override
    public Object handle(long id, List<?> values) {
        // Unchecked cast: a list whose elements are not maps is not rejected here, and any failure
        // happens inside the starter.
        return dataFlowEventStarter.start(id, (List<Map<String, Object>>) values);
    }

    public static boolean isDataFlowReady() {
        return dataFlowReady;
    }

    public static DataFlowEventStarter getDataFlowEventStarter() {
        return dataFlowEventStarter;
    }

}
