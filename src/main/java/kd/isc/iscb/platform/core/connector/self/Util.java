/*
 * Marks threads that write data through the connector, so that business events raised on them can
 * be recognised and not pushed out again. It also remembers the configuration of the last self
 * connection created.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 本系统连接的线程状态：连接器线程内（集成写入数据时）触发的业务事件不再推送，避免循环触发。
 */
public class Util {

    private static final ThreadLocal<Boolean> CONNECTOR_THREAD = new ThreadLocal<Boolean>();

    private static volatile DynamicObject dynamicCfg;

    private Util() {
    }

    public static void setConnectorThread(boolean connectorThread) {
        if (connectorThread) {
            // Clearing with remove rather than storing FALSE leaves no value behind on the thread.
            CONNECTOR_THREAD.set(Boolean.TRUE);
        } else {
            CONNECTOR_THREAD.remove();
        }
    }

    public static boolean isConnectorThread() {
        // Boolean.TRUE.equals treats an unset slot, which reads as null, as false.
        return Boolean.TRUE.equals(CONNECTOR_THREAD.get());
    }

    /** 记下最近创建的本系统连接的配置 */
    public static void setDynamicCfg(DynamicObject cfg) {
        // A null argument is ignored, so this method never clears a configuration already stored.
        if (cfg != null) {
            dynamicCfg = cfg;
        }
    }

    public static DynamicObject getDynamicCfg() {
        return dynamicCfg;
    }
}
