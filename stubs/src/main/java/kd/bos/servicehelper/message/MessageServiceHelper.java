package kd.bos.servicehelper.message;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的短信服务 kd.bos.servicehelper.message.MessageServiceHelper：不真发短信，记入进程内清单并写一行日志。 */
public class MessageServiceHelper {

    private static final Log log = LogFactory.getLog(MessageServiceHelper.class);
    private static final List<ShortMessageInfo> SENT = new ArrayList<ShortMessageInfo>();

    public static void sendShortMessage(ShortMessageInfo info) {
        synchronized (SENT) {
            SENT.add(info);
        }
        log.info("短信已发送：" + info);
    }

    /** 已发送的短信（副本）。 */
    public static List<ShortMessageInfo> getSentShortMessages() {
        synchronized (SENT) {
            return new ArrayList<ShortMessageInfo>(SENT);
        }
    }
}
