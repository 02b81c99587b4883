/*
 * Sends the notifications set up for an execution record's trigger. The notification IDs are found
 * by SQL, then the configs are loaded, and each one is sent as a platform message to in-platform
 * users and as a short message to outside contacts through SendMsgUtil. The message type follows
 * the record's state. Each notification is sent on its own, so one failure is logged and the rest
 * still go out.
 */
package kd.isc.iscb.platform.core.util;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class MessageSender {

    private static final String FIELD_STATE = "state";
    private static final Log log = LogFactory.getLog(MessageSender.class);
    private static final String ISC_MSG_NOTIFICATION = "isc_message_notification";
    private static final String MESSAGE = "message";
    private static final String WARNING = "warning";
    private static final String ALARM = "alarm";

    public static void executeSend(DynamicObject exe) {
        // 获取发送消息
        for (DynamicObject msgInfo : getSendMsg(exe)) {
            // Catching Throwable per notification keeps one bad config, such as one with no
            // recipients, from stopping the loop.
            try {
                sendMsg(msgInfo, exe);
                log.info("Message have been send！task: " + exe.get("number") + "[" + exe.get("id") + "]");
            } catch (Throwable e) {
                log.warn("Send message failed! task: " + exe.get("number") + "[" + exe.get("id") + "]", e);
            }
        }
    }

    /**
     * 发送消息
     *
     * @param msgNotification 公共消息对象
     * @param exe             执行记录
     */
    private static void sendMsg(DynamicObject msgNotification, DynamicObject exe) {
        MessageInfo messageInfo = new MessageInfo();
        // 成功
        if(exe.getString(FIELD_STATE).equals(ExecutionStatus.FINISHED.getStatus())){
            messageInfo.setType(MESSAGE);
        }// 失败 or 部分成功
        else if(exe.getString(FIELD_STATE).equals(ExecutionStatus.FAIL.getStatus())
                || exe.getString(FIELD_STATE).equals(ExecutionStatus.PART.getStatus())){
            messageInfo.setType(ALARM);
        }else {//其他状态
            messageInfo.setType(WARNING);
        }
        String person = msgNotification.getString("person");// 平台内联系人
        String outsidePerson = msgNotification.getString("outsideperson");// 平台外联系人
        // At least one of the two recipient lists is required. The exception is caught and logged
        // by executeSend.
        if (StringUtils.isEmpty(person) && StringUtils.isEmpty(outsidePerson)) {
            throw new IscBizException(ResManager.loadKDString("消息接收人为空.", "MessageSender_0","isc-iscb-platform-core", new Object[0]));
        }
        // 消息内容
        String content = SendMsgUtil.getStrContainData(exe, msgNotification.getString("msg_content"), "{", "}", true);
        if(StringUtils.isNotEmpty(person)) {
            String[] users = person.split(",");
            Set<Long> ids = new HashSet<>();
            if (users.length > 0) {
                for (String user : users) {
                    // The same "name(id)" parsing is used as in MessageNoticeUtil; an entry with
                    // no brackets or a non-numeric ID throws.
                    ids.add(Long.valueOf(user.substring(user.indexOf('(') + 1, user.indexOf(')'))));
                }
            }
            messageInfo.setUserIds(new ArrayList<>(ids));
            messageInfo.setTag(ResManager.loadKDString("集成云", "MessageSender_1","isc-iscb-platform-core",new Object[0]));
            messageInfo.setTitle(String.format(ResManager.loadKDString("%s执行日志信息", "MessageSender_2","isc-iscb-platform-core",new Object[0]), exe.getString("name")));
            messageInfo.setContent(content);
            // The content URL is built from the execution record's id.
            messageInfo.setContentUrl(SendMsgUtil.getUrlInfoWithModal(exe.getString("id")));
            messageInfo.setPubaccNumber("systempubacc");
            log.info("待发送的消息体：" + messageInfo);
            // The full content is logged first, then limited with StringUtil.trim to 1000 for the
            // platform message only.
            messageInfo.setContent(StringUtil.trim(content, 1000));
            long id = MessageCenterServiceHelper.sendMessage(messageInfo);
            log.info("消息中心返回的消息id:" + id);
        }

        // This runs after the platform message, even when outsidePerson is empty, and gets the
        // untrimmed content.
        SendMsgUtil.sendShortMesagge(outsidePerson, content);

    }

    /**
     * 获得发送对象
     *
     * @param exe 执行记录
     * @return 发送消息对象
     */
    private static DynamicObject[] getSendMsg(DynamicObject exe) {
        final long triggerId = exe.getLong("data_copy_trigger_id");
        // fexcute is matched with LIKE '%state%', so a config matches when the record's state
        // appears anywhere in its stored value. Only notifications with fstate '1' are kept, and
        // DISTINCT removes ids repeated by the join.
        final String sql = "select distinct n.fid AS fid  " +
                "from t_isc_msg_object t  " +
                "inner join t_isc_msg_notification n on t.fid=n.fid  " +
                "where n.fstate='1' and t.ftrigger=" + triggerId +
                " and t.fexcute like ?";
        List<Long> msgIds = new ArrayList<>();
        try (Connection cn = TX.getConnection("ISCB", true)) {
            for (DataRow row : DbUtil.executeList(cn, sql,
                    Collections.singletonList("%" + exe.getString(FIELD_STATE) + "%"),
                    Collections.singletonList(Types.VARCHAR))) {
                msgIds.add(D.l(row.get("fid")));
            }
        } catch (Throwable e) {
            log.warn("MessageSender.getSendMsg(DynamicObject exe) failed.", e);
        }
        QFilter[] qfs = new QFilter[]{new QFilter("id", "in", msgIds)};
        // Only the listed fields are loaded; sendMsg reads person, outsideperson and msg_content
        // from them.
        return BusinessDataServiceHelper.load(ISC_MSG_NOTIFICATION,
                "number,name,channel,person,outsideperson,msg_content", qfs);
    }

}
