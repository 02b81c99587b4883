package kd.bos.servicehelper.workflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的业务事件服务 kd.bos.servicehelper.workflow.EventServiceHelper：触发的事件（编码和 JSON 内容）写一行日志。 */
public class EventServiceHelper {

    private static final Log log = LogFactory.getLog(EventServiceHelper.class);

    public static void triggerEventSubscribe(String eventNumber, String variables) {
        log.info("业务事件已触发：" + eventNumber + " " + variables);
    }
}
