/*
 * Delivers waiting events of the self hub from T_ISCB_CON_EVT_QUE to SelfEventPusher and records
 * each outcome as S or F. In the default path, dataArrived schedules a PushTask per account that
 * drains the queue in batches, grouped by trigger. In MQ mode, pushMQ publishes one message per
 * event, and onMessage pushes it after checking that the row is still waiting. Both paths end in
 * push, which runs the pusher on its own connection and then calls setState.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.isc.iscb.platform.core.task.MutexTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.connector.EventBindingCache.EventArgs;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/**
 * 推送本系统（{self}）事件队列 T_ISCB_CON_EVT_QUE 中待推送（W）的事件，交给 SelfEventPusher 分发给各触发方案。
 * <p>
 * 默认模式：事件写入队列后调用 dataArrived，由后台任务按触发方案成批推送；
 * MQ 模式（系统参数 isc.self.event.push.mode=mq）：每个事件经消息队列 iscb.isc_self_event_queue 逐个推送，
 * 本类即该队列的消费者。推送成功置 S，失败置 F（可重推，错误记入日志）。
 */
public class PushDataJobHandler implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(PushDataJobHandler.class);

    private static final String MQ_REGION = "iscb";
    private static final String MQ_QUEUE = "isc_self_event_queue";
    private static final int BATCH = 200;

    public static boolean isMQType() {
        // MQ mode is on only when the system property equals "mq", ignoring case; any other value,
        // or none, selects the scheduled batch path.
        return "mq".equalsIgnoreCase(System.getProperty("isc.self.event.push.mode"));
    }

    /** 有新事件写入队列：提交推送任务（同一数据中心排队中的推送任务只保留一个） */
    public static void dataArrived() {
        // The task id is built from the account id, so all tasks of one account share an id.
        ScheduleManager.submit(new PushTask(RequestContext.get().getAccountId()), 1);
    }

    public static void pushMQ(String eventId, EventArgs eventArgs, String data) {
        Map<String, Object> message = new HashMap<String, Object>(8);
        message.put("id", eventId);
        message.put("isc_hub", eventArgs.getIscHub());
        message.put("trigger_type", eventArgs.getTriggerType());
        message.put("trigger_id", eventArgs.getTriggerId());
        message.put("data", data);
        // The publisher is closed in finally, even when publish throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher(MQ_REGION, MQ_QUEUE);
        try {
            pub.publish(message);
        } finally {
            pub.close();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
        try {
            // The message may arrive either as a Map or as its JSON text.
            Map<String, Object> msg = message instanceof Map ? (Map<String, Object>) message
                    : (Map<String, Object>) Json.toObject(String.valueOf(message));
            String id = D.s(msg.get("id"));
            List<Map<String, Object>> values = new ArrayList<Map<String, Object>>(1);
            addData(values, D.s(msg.get("data")));
            // Pushing only while the row is still W skips events already set to S or F, for
            // example after a resend.
            if (!values.isEmpty() && isWaiting(id)) {
                push(D.s(msg.get("isc_hub")), D.s(msg.get("trigger_type")), D.s(msg.get("trigger_id")),
                        Collections.singletonList(id), values);
            }
        } catch (Throwable e) {
            // Failures are only logged; the message is still acknowledged in finally, so it is not
            // delivered again, and an event that never reached push stays W.
            logger.warn("isc_event_log: 消息队列推送事件失败：" + messageId, e);
        } finally {
            acker.ack(messageId);
        }
    }

    private static boolean isWaiting(String id) {
        Connection cn = TX.getConnection("ISCB", true);
        try {
            Object state = DbUtil.executeScalar(cn, "SELECT fstate FROM T_ISCB_CON_EVT_QUE WHERE fid = ?",
                    Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
            return "W".equals(D.s(state));
        } finally {
            DbUtil.close(cn);
        }
    }

    /** 事件数据：单条为 Map，成批保存的（RegisterOpActionQueueX）为 Map 的列表 */
    @SuppressWarnings("unchecked")
    private static void addData(List<Map<String, Object>> values, String json) {
        // A null text adds nothing, and parsed values that are neither a Map nor a List are
        // ignored.
        Object data = json == null ? null : Json.toObject(json);
        if (data instanceof Map) {
            values.add((Map<String, Object>) data);
        } else if (data instanceof List) {
            values.addAll((List<Map<String, Object>>) data);
        }
    }

    /** 推送一批：返回推送的事件数 */
    static int pushWaitingEvents() {
        List<DataRow> rows;
        Connection cn = TX.getConnection("ISCB", true);
        try {
            String sql = "SELECT fid, fisc_hub, ftrigger_type, ftrigger_id, fdata FROM T_ISCB_CON_EVT_QUE"
                    + " WHERE fisc_hub = ? AND fstate = ? ORDER BY fcreated_time";
            rows = DbUtil.executeList(cn, sql, Arrays.<Object>asList(EventUtil.SELF, "W"),
                    Arrays.asList(Types.VARCHAR, Types.VARCHAR));
        } finally {
            DbUtil.close(cn);
        }
        // All waiting rows are read in creation order, and only the first 200 are handled this
        // round.
        if (rows.size() > BATCH) {
            rows = rows.subList(0, BATCH);
        }
        // 同一触发方案的事件成批推送；API 任务逐个事件推送
        Map<String, Group> groups = new LinkedHashMap<String, Group>();
        for (DataRow row : rows) {
            String type = D.s(row.get("ftrigger_type"));
            String triggerId = D.s(row.get("ftrigger_id"));
            String id = D.s(row.get("fid"));
            // API triggers are keyed by their event id, so each is pushed alone; other events
            // share a group per type/triggerId, kept in first-seen order.
            String key = EventBindingUtil.TriggerType.APITrigger.name().equals(type) ? id : type + "/" + triggerId;
            Group group = groups.get(key);
            if (group == null) {
                group = new Group(type, triggerId);
                groups.put(key, group);
            }
            group.ids.add(id);
            addData(group.values, D.s(row.get("fdata")));
        }
        for (Group g : groups.values()) {
            push(EventUtil.SELF, g.triggerType, g.triggerId, g.ids, g.values);
        }
        // Returns the number of rows handled, up to 200; PushTask takes a full batch as the sign
        // that more may be waiting.
        return rows.size();
    }

    private static void push(String iscHub, String triggerType, String triggerId, List<String> ids,
            List<Map<String, Object>> values) {
        // Any Throwable from the pusher is caught, so setState still runs and the rows leave W.
        boolean failed = false;
        Connection cn = TX.getConnection("ISCB", false);
        try {
            new SelfEventPusher().push(cn, iscHub, triggerType, triggerId, values);
        } catch (Throwable e) {
            failed = true;
            logger.warn("isc_event_log: 推送事件失败，触发方案：" + triggerType + "(" + triggerId + ")", e);
        } finally {
            // Whether the push succeeded is passed to DbUtil.close along with the connection.
            DbUtil.close(cn, !failed);
        }
        setState(ids, failed);
    }

    private static void setState(List<String> ids, boolean failed) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // ferror 只记读取数据时的错误（这样的事件不能重推），推送失败只置状态 F，可重推
        String sql = "UPDATE T_ISCB_CON_EVT_QUE SET fstate = ?, fmodified_time = ? WHERE fid = ?";
        List<List<Object>> batch = new ArrayList<List<Object>>(ids.size());
        for (String id : ids) {
            // Every event of a group gets the same state and time: a failed group of three ids
            // becomes three F rows.
            batch.add(Arrays.<Object>asList(failed ? "F" : "S", now, id));
        }
        Connection cn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeBatch(cn, sql, batch, Arrays.asList(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Events pushed together: ids are the queue rows to update, and values are the data records,
     * which can outnumber ids when one row holds a list.
     */
    private static final class Group {
        private final String triggerType;
        private final String triggerId;
        private final List<String> ids = new ArrayList<String>();
        private final List<Map<String, Object>> values = new ArrayList<Map<String, Object>>();

        Group(String triggerType, String triggerId) {
            this.triggerType = triggerType;
            this.triggerId = triggerId;
        }
    }

    private static final class PushTask implements MutexTask {
        private final String accountId;

        PushTask(String accountId) {
            this.accountId = accountId;
        }

        @Override
        public String getId() {
            return "isc_self_event_push_" + accountId;
        }

        @Override
        public void run() {
            // Rows always leave W after push, so each round reads new rows: 450 waiting events
            // give rounds of 200, 200 and 50, and the loop stops after the short one.
            while (pushWaitingEvents() >= BATCH) {
                logger.info("isc_event_log: 继续推送下一批事件。");
            }
        }
    }
}
