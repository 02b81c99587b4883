/*
 * Runs at application start and loads two classes by name so that their static initialization
 * happens up front. Each load is tried on its own, and its outcome is logged.
 */
package kd.isc.base.mq;

import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 集成云启动时预加载相关类
 */
public class ISCMQStarter implements AppStarter {
    private static final Log log = LogFactory.getLog(ISCMQStarter.class);

    public void start() {
        log.info("开始调用集成云AppStarter：ISCMQStarter");
        // 加载类以触发其静态初始化
        String[] classes = new String[]{
                "kd.isc.iscb.platform.core.dc.DataCopyTask",
                "kd.isc.iscb.connector.ierp.IerpConnectorUtil"
        };
        for (String s : classes) {
            try {
                Class.forName(s);
                log.info("集成云初始化类【" + s + "】成功。");
            } catch (Throwable e) {
                log.error("集成云初始化类【" + s + "】失败。", e);
            }
        }
    }

}
