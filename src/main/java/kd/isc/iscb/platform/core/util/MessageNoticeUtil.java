/*
 * Sends a warning-type message to in-platform users listed in a contact string. The title comes
 * from the notice's msg_title, and the user IDs are parsed from the person string before the
 * message is built and sent.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.util.misc.StringUtil;

public class MessageNoticeUtil {
    private static final Log log = LogFactory.getLog(MessageSender.class);

    /**
     * 发送平台内消息
     * @param person 收信人ID
     * @param content 消息内容
     * @param notice 公共消息对象
     */
    public static void sendCosmicMessage(String person, String content, DynamicObject notice) {
        Set<Long> ids = getUserIds(person);
        MessageInfo messageInfo = getMessageInfo(content, ids, notice);
        log.info("待发送的消息体：" + messageInfo);
        // The content is logged in full, then passed through StringUtil.trim with limit 1000
        // before it is sent.
        messageInfo.setContent(StringUtil.trim(content, 1000));
        long id = MessageCenterServiceHelper.sendMessage(messageInfo);
        log.info("消息中心返回的消息id:" + id);
    }

    private static Set<Long> getUserIds(String person) {
        // Each comma-separated entry must hold a numeric user ID between '(' and ')', e.g.
        // "name(1001)" gives 1001. An entry with no brackets or a non-numeric ID throws. Repeated
        // IDs collapse in the Set.
        String[] users = person.split(",");
        Set<Long> ids = new HashSet<>();
        if (users.length > 0) {
            for (String user : users) {
                ids.add(Long.valueOf(user.substring(user.indexOf('(' ) + 1, user.indexOf(')' ))));
            }
        }
        return ids;
    }

    private static MessageInfo getMessageInfo(String content, Set<Long> ids, DynamicObject notice) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("warning");//告警
        messageInfo.setUserIds(new ArrayList<>(ids));
        messageInfo.setTag(ResManager.loadKDString("集成云", "MessageNoticeUtil_0", "isc-iscb-platform-core", new Object[0]));
        messageInfo.setTitle(notice.getString("msg_title"));
        messageInfo.setContent(content);
        return messageInfo;
    }
}
