package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的消息中心 kd.bos.servicehelper.workflow.MessageCenterServiceHelper：消息编号后记入进程内清单并写一行日志。 */
public class MessageCenterServiceHelper {

    private static final Log log = LogFactory.getLog(MessageCenterServiceHelper.class);
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis());
    private static final List<MessageInfo> SENT = new ArrayList<MessageInfo>();

    public static long sendMessage(MessageInfo info) {
        long id = SEQ.incrementAndGet();
        info.setId(id);
        synchronized (SENT) {
            SENT.add(info);
        }
        log.info("消息中心已发送消息：" + info);
        return id;
    }

    /** 已发送的消息（副本）。 */
    public static List<MessageInfo> getSentMessages() {
        synchronized (SENT) {
            return new ArrayList<MessageInfo>(SENT);
        }
    }
}
