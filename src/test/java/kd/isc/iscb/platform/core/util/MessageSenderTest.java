/*
 * Builds a trigger, an execution and a notification subscription, calls the sender, and finds the
 * resulting messages by searching all sent messages for a unique content fragment. The first test
 * checks that only subscribed states notify, covering content, type, recipients, the short-message
 * count, and literal insertion of odd field values. The second test checks that a failed database
 * link notifies once and that a repeat failure right after sends nothing.
 */
package kd.isc.iscb.platform.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.platform.core.HostTestBase;

/**
 * 通知：数据集成执行结果按订阅的状态通知平台内外联系人；连接异常通知一小时内不重复。
 */
public class MessageSenderTest extends HostTestBase {

    /**
     * Appends System.nanoTime() so that each number, and each content built from it, differs per
     * call. Without this, sent() would also match messages left over from earlier runs, since it
     * searches every sent message by substring.
     */
    static String unique(String p) {
        return p + System.nanoTime();
    }

    /**
     * Collects every sent message-center message whose content contains the given text; messages
     * with null content are skipped.
     */
    static List<MessageInfo> sent(String contentPart) {
        List<MessageInfo> l = new ArrayList<MessageInfo>();
        for (MessageInfo m : MessageCenterServiceHelper.getSentMessages()) {
            if (m.getContent() != null && m.getContent().contains(contentPart)) {
                l.add(m);
            }
        }
        return l;
    }

    static long sms(String contentPart) {
        return MessageServiceHelper.getSentShortMessages().stream().filter(m -> m.getMessage().contains(contentPart)).count();
    }

    /**
     * Saves and returns the same object so creation and saving chain, as in execution() and
     * save(odd).
     */
    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /**
     * Creates and saves an execution of the given trigger in a state code, naming it after its
     * unique number; the tests use F and S.
     */
    static DynamicObject execution(DynamicObject trigger, String state) {
        DynamicObject exe = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_execution");
        exe.set("number", unique("t6exe"));
        exe.set("name", exe.getString("number"));
        exe.set("state", state);
        exe.set("data_copy_trigger", trigger);
        return save(exe);
    }

    @Test
    public void executionResultGoesToSubscribers() {
        DynamicObject trigger = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        trigger.set("number", unique("t6trg"));
        trigger.set("name", trigger.getString("number"));
        save(trigger);
        DynamicObject n = BusinessDataServiceHelper.newDynamicObject("isc_message_notification");
        n.set("number", unique("t6msg"));
        n.set("name", n.getString("number"));
        n.set("state", "1");
        n.set("person", "administrator(1)");
        n.set("outsideperson", "Tom,13800000000");
        // {number} and {state} are filled from the execution; state F renders as 失败 in the
        // asserted content.
        n.set("msg_content", "T6MSG {number} {state}");
        DynamicObject obj = n.getDynamicObjectCollection("msg_objects").addNew();
        obj.set("trigger", trigger);
        // Subscribes this trigger to states F and P only, which is why the S execution below sends
        // nothing.
        obj.set("excute", "F,P");
        save(n);

        DynamicObject failed = execution(trigger, "F");
        MessageSender.executeSend(failed);
        List<MessageInfo> msgs = sent("T6MSG " + failed.getString("number"));
        assertEquals(1, msgs.size());
        assertEquals("T6MSG " + failed.getString("number") + " 失败", msgs.get(0).getContent());
        assertEquals("alarm", msgs.get(0).getType());
        // The person value administrator(1) yields the single platform recipient, user id 1.
        assertEquals(Collections.singletonList(1L), msgs.get(0).getUserIds());
        assertEquals(1, sms("T6MSG " + failed.getString("number")));

        // 未订阅的状态（完成）不通知
        DynamicObject done = execution(trigger, "S");
        MessageSender.executeSend(done);
        assertTrue(sent("T6MSG " + done.getString("number")).isEmpty());

        // 字段值含美元符和反斜杠时原样填入
        DynamicObject odd = execution(trigger, "F");
        // The execution is first saved with a plain number, then renamed to text holding a
        // backslash and $1 and saved again. Java regex replacement would read $1 as a group
        // reference and a backslash as an escape, so the expected content checks that both pass
        // through literally.
        odd.set("number", unique("C:\\t6 $1 "));
        MessageSender.executeSend(save(odd));
        List<MessageInfo> oddMsgs = sent("T6MSG " + odd.getString("number"));
        assertEquals(1, oddMsgs.size());
        assertEquals("T6MSG " + odd.getString("number") + " 失败", oddMsgs.get(0).getContent());
    }

    @Test
    public void connectionFailureNotifiedOncePerHour() {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        link.set("number", unique("t6link"));
        link.set("name", link.getString("number"));
        link.set("database_type", "mysql");
        link.set("state", "F");
        link.set("server_ip", "127.0.0.1");
        save(link);
        DynamicObject n = BusinessDataServiceHelper.newDynamicObject("isc_link_notification");
        n.set("number", unique("t6ln"));
        n.set("dblink", link);
        n.set("state", "1");
        n.set("person", "administrator(1)");
        n.set("msg_title", "T6LINK");
        n.set("msg_content", "T6LINK #{number} #{server_ip}");
        save(n);

        DblinkMessageUtil.checkAndSendMessage(link, new IllegalStateException("refused"));
        List<MessageInfo> msgs = sent("T6LINK " + link.getString("number"));
        assertEquals(1, msgs.size());
        assertEquals("T6LINK " + link.getString("number") + " 127.0.0.1", msgs.get(0).getContent());
        assertEquals("T6LINK", msgs.get(0).getTitle());

        // A second failure right after the first adds no message, because this link was already
        // notified within the hour.
        DblinkMessageUtil.checkAndSendMessage(link, new IllegalStateException("refused again"));
        assertEquals(1, sent("T6LINK " + link.getString("number")).size());
    }
}
