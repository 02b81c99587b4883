/*
 * Integration tests for message queue publishing, consumption and routing against a running host.
 * Helper methods save server, publisher and subscriber records; each test publishes through MQUtil
 * and then polls the published and received tables until a row appears. Servers created here are
 * collected in SERVERS, and the @AfterAll hook disables subscribers numbered t5topic... and
 * detaches those servers' listeners. Listeners must be attached with
 * MessageConsumer.attachListeners before a message can be received; the RocketMQ test is the one
 * that publishes first and attaches afterwards. Tests that need a real broker probe its port first
 * and are skipped when nothing answers.
 */
package kd.isc.iscb.platform.core.dc.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.connector.RemoteDb;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 消息队列的发布、消费与路由（华为 MQS 替身、平台内部队列、本机 RabbitMQ、RocketMQ、Kafka）。
 */
public class MQUtilTest extends HostTestBase {

    /**
     * Ids of every server saved by server(); stopSubscribers detaches their listeners, so a server
     * whose manager cannot be obtained must be taken out of this list.
     */
    private static final List<Long> SERVERS = new java.util.ArrayList<Long>();

    /** 停用本类建的订阅并停止监听，免得宿主启动任务初始化消息消费者时重复订阅 */
    @AfterAll
    static void stopSubscribers() {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // Every subscriber number made here starts with t5topic, including the RocketMQ form
            // topic + "g::" + topic, so this one statement disables them all.
            DbUtil.executeUpdate(cn, "UPDATE t_iscb_mq_subscriber SET fenable = '0' WHERE fnumber LIKE 't5topic%'",
                    Collections.emptyList(), Collections.<Integer> emptyList());
        } finally {
            DbUtil.close(cn, true);
        }
        for (Long id : SERVERS) {
            // MessageQueueManager.get on a RocketMQ or Kafka server at a closed port throws (see
            // closedPortGivesConnectorError), which is why that test removes its ids before this
            // loop runs.
            MessageQueueManager.get(id).detachListeners();
        }
    }

    /**
     * Saves an enabled server of the given type under a unique number (nanoTime suffix, name equal
     * to number) and returns it reloaded from storage, so the result carries the generated id and
     * can be changed and saved again.
     */
    static DynamicObject server(String type) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
        s.set("number", "t5mq_" + System.nanoTime());
        s.set("name", s.getString("number"));
        s.set("type", type);
        s.set("enable", "1");
        // Loopback port 1 is the default address; broker tests overwrite it, and
        // closedPortGivesConnectorError relies on nothing listening there.
        s.set("bootstrap_servers", "127.0.0.1:1");
        s.set("user", "u");
        s.set("password", "p");
        s.set("createtime", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { s });
        // Recorded right after the save, so stopSubscribers can detach listeners even if the test
        // fails later.
        SERVERS.add(s.getLong("id"));
        return BusinessDataServiceHelper.loadSingle(s.getPkValue(), "isc_mq_server");
    }

    /**
     * Saves an enabled publisher or subscriber record whose number is the topic and returns it
     * reloaded; only publishers get a name.
     */
    static DynamicObject queue(String entity, DynamicObject server, String topic) {
        DynamicObject q = BusinessDataServiceHelper.newDynamicObject(entity);
        q.set("number", topic);
        if ("isc_mq_publisher".equals(entity)) {
            q.set("name", topic);
        }
        q.set("enable", "1");
        q.set("charset", "UTF-8");
        q.set("mq_server", server);
        SaveServiceHelper.save(new DynamicObject[] { q });
        return BusinessDataServiceHelper.loadSingle(q.getPkValue(), entity);
    }

    /**
     * Polls a query with one BIGINT parameter up to 100 times, 100 ms apart (about 10 s), and
     * returns the first non-empty result; on timeout it returns an empty list, so a caller's
     * get(0) throws and the test fails rather than hanging.
     */
    static List<DataRow> rows(String sql, Object id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Connection cn = TX.getConnection("ISCB", true);
            try {
                List<DataRow> list = DbUtil.executeList(cn, sql, Collections.<Object> singletonList(id),
                        Collections.singletonList(java.sql.Types.BIGINT));
                if (!list.isEmpty()) {
                    return list;
                }
            } finally {
                // Each attempt uses its own connection, closed even when the query throws.
                DbUtil.close(cn);
            }
            Thread.sleep(100);
        }
        return Collections.emptyList();
    }

    /** 本机代理的地址（设置 name，缺省 def）；不应答时跳过测试 */
    static String broker(String name, String def) {
        String addr = kd.bos.boot.HostLauncher.setting(name, def);
        int colon = addr.lastIndexOf(':');
        try (java.net.Socket probe = new java.net.Socket()) {
            probe.connect(new java.net.InetSocketAddress(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1))), 2000);
        } catch (java.io.IOException e) {
            // A failed assumption marks the test skipped, not failed, so the suite still runs
            // without local brokers; the 2 s connect timeout bounds the wait.
            org.junit.jupiter.api.Assumptions.assumeTrue(false, "no broker at " + addr + " (" + name + ")");
        }
        return addr;
    }

    @Test
    public void publishAndConsumeThroughMqs() throws Exception {
        DynamicObject server = server(MessageQueueType.ExternalMqs);
        String topic = "t5topic" + System.nanoTime();
        DynamicObject sub = queue("isc_mq_subscriber", server, topic);
        DynamicObject pub = queue("isc_mq_publisher", server, topic);
        // Listeners are attached before publishing so the message on the shared topic is consumed
        // into the received table.
        MessageConsumer.attachListeners(server.getLong("id"));

        long id = MQUtil.publish("{\"no\":\"A1\"}", MessageQueueManager.get(server.getLong("id")), pub, "t5");

        // The id returned by MQUtil.publish keys t_iscb_mq_data_published; state S means the
        // message was sent.
        List<DataRow> published = rows("SELECT fstate FROM t_iscb_mq_data_published WHERE fid = ?", id);
        assertEquals("S", published.get(0).get("fstate"));
        List<DataRow> received = rows("SELECT fstate, fdata_tag, fstack_trace FROM t_iscb_mq_data_received WHERE fmessage_queue = ?",
                sub.getLong("id"));
        assertEquals(1, received.size());
        // fdata_tag holds the message body exactly as published.
        assertEquals("{\"no\":\"A1\"}", received.get(0).get("fdata_tag"));
        // MQS 连接占用许可，宿主许可服务拒绝：消息保存但不处理
        assertEquals("F", received.get(0).get("fstate"));
        assertEquals("无许可", received.get(0).get("fstack_trace"));
    }

    /** 发布到平台内部队列（region.queue）；未启用的发布主题不发送，记为失败，可重发 */
    @Test
    public void internalQueuePublishAndDisabledPublisher() throws Exception {
        DynamicObject server = server(MessageQueueType.InternalRabbit);
        String queue = "t5q" + System.nanoTime();
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(4);
        // The handler records the raw message bytes and acks them; the bounded queue lets the test
        // wait for delivery with poll.
        MQFactory.register("t5region", queue, (message, id, resend, acker) -> {
            got.add(message);
            acker.ack(id);
        });
        // A publisher number of the form region.queue routes to the queue registered above on
        // t5region.
        DynamicObject pub = queue("isc_mq_publisher", server, "t5region." + queue);
        long id = MQUtil.publish("hello", MessageQueueManager.get(server.getLong("id")), pub, "t5");
        // poll returns null after 10 s without delivery, which makes the String constructor throw
        // and the test fail.
        assertEquals("hello", new String((byte[]) got.poll(10, TimeUnit.SECONDS), "UTF-8"));
        assertEquals("S", rows("SELECT fstate FROM t_iscb_mq_data_published WHERE fid = ?", id).get(0).get("fstate"));

        // Only the in-memory publisher is disabled; the stored record stays enabled, which is what
        // lets republish below send the message.
        pub.set("enable", "0");
        long id2 = MQUtil.publish("bye", MessageQueueManager.get(server.getLong("id")), pub, "t5");
        List<DataRow> r = rows("SELECT fstate, fstack_trace_tag FROM t_iscb_mq_data_published WHERE fid = ?", id2);
        assertEquals("F", r.get(0).get("fstate"));
        assertTrue(String.valueOf(r.get(0).get("fstack_trace_tag")).contains("未启用"));
        // Nothing arriving within 500 ms shows the disabled publish never reached the queue.
        assertEquals(null, got.poll(500, TimeUnit.MILLISECONDS));

        // 重发：按保存的发布主题（已启用）再发一次
        MQUtil.republish(Arrays.<Object> asList(id2));
        assertEquals("bye", new String((byte[]) got.poll(10, TimeUnit.SECONDS), "UTF-8"));
        // The fstate = 'S' filter makes rows keep polling until the resend has finished; one
        // republish leaves fretry_count at 1.
        r = rows("SELECT fstate, fretry_count FROM t_iscb_mq_data_published WHERE fid = ? AND fstate = 'S'", id2);
        assertEquals(1, ((Number) r.get(0).get("fretry_count")).intValue());
    }

    /** 订阅只在 IP 符合订阅范围的服务器上监听 */
    @Test
    public void subscriberIpPattern() {
        List<String> ips = Arrays.asList("10.1.2.3", "127.0.0.1");
        assertTrue(MessageConsumer.matches(null, ips));
        assertTrue(MessageConsumer.matches("192.168.*,127.0.0.*", ips));
        assertTrue(!MessageConsumer.matches("192.168.*,10.9.*", ips));
    }

    /** 订阅 sub 的单据数据订阅：把字段 fields 保存（_SAVE，操作条件 condition）到本系统的实体，候选键为 key */
    static DynamicObject billSubscription(DynamicObject sub, String topic, String key, String condition, String... fields) {
        // The metadata sits under the data source of the self link and its full name points at
        // isc_user_defined_event, so rows saved by the subscription land in that entity.
        DynamicObject ds = RemoteDb.dataSource(RemoteDb.link("self", null, 0, null, null, null));
        DynamicObject meta = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        meta.set("number", topic);
        meta.set("name", topic);
        meta.set("full_name", "isc_user_defined_event");
        meta.set("type", "ENTITY");
        meta.set("group", ds);
        SaveServiceHelper.save(new DynamicObject[] { meta });
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("isc_mq_bill_data_sub");
        bill.set("number", topic);
        bill.set("enable", "1");
        bill.set("group", ds);
        bill.set("meta_data", meta);
        bill.set("mq_subscriber", sub);
        for (String f : fields) {
            DynamicObject field = bill.getDynamicObjectCollection("fields").addNew();
            field.set("field", f);
            // A field is a candidate key only when its name equals key; a null key marks no field,
            // since equals(null) is false.
            field.set("candidate_key", f.equals(key) ? "1" : "0");
        }
        DynamicObject op = bill.getDynamicObjectCollection("operations").addNew();
        op.set("operation", "_SAVE");
        op.set("condition", condition);
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    /** 消息重新处理时按订阅路由：单据数据订阅把满足操作条件的数据保存到本系统的实体，不满足的忽略 */
    @Test
    public void reconsumedMessageIsRoutedToBillDataSubscription() throws Exception {
        DynamicObject server = server(MessageQueueType.ExternalMqs);
        String topic = "t5topic" + System.nanoTime();
        DynamicObject sub = queue("isc_mq_subscriber", server, topic);
        DynamicObject pub = queue("isc_mq_publisher", server, topic);
        MessageConsumer.attachListeners(server.getLong("id"));

        // number is the candidate key, and only rows whose name is n1 pass the _SAVE condition.
        DynamicObject bill = billSubscription(sub, topic, "number", "name = n1", "number", "name");

        RemoteDb.currentUser();
        // 一条消息两行数据：只有满足操作条件的一行保存
        String no = "t5mqbill_" + System.nanoTime();
        MQUtil.publish("[{\"number\":\"" + no + "\",\"name\":\"n1\"},{\"number\":\"" + no + "x\",\"name\":\"n2\"}]",
                MessageQueueManager.get(server.getLong("id")), pub, "t5");
        List<DataRow> received = rows("SELECT fid FROM t_iscb_mq_data_received WHERE fmessage_queue = ?", sub.getLong("id"));
        // The first consumption ends in state F for lack of a license, so the stored received row
        // is reprocessed here to reach the bill data subscription.
        MQUtil.reconsume(Arrays.asList(received.get(0).get("fid")));

        // Excluding R and F makes rows keep polling until reprocessing has finished instead of
        // returning the earlier failed row.
        List<DataRow> done = rows("SELECT fstate, fretry_count FROM t_iscb_mq_data_received WHERE fid = ? AND fstate <> 'R' AND fstate <> 'F'",
                received.get(0).get("fid"));
        assertEquals("S", done.get(0).get("fstate"));
        List<String> states = new java.util.ArrayList<String>();
        // Reloads the subscription's tasks every 100 ms, up to 100 times, until there are at least
        // two and none is still in state C; each entry is the candidate key value, a colon and the
        // state.
        for (int i = 0; i < 100 && (states.size() < 2 || states.toString().contains(":C")); i++) {
            Thread.sleep(100);
            states.clear();
            for (DynamicObject task : BusinessDataServiceHelper.load("isc_mq_bill_data_task", "id, state, judgefields",
                    new QFilter[] { new QFilter("subscriber", "=", bill.getPkValue()) })) {
                states.add(task.getString("judgefields") + ":" + task.getString("state"));
            }
        }
        // Sorting fixes the order: ':' sorts before 'x', so the row for no comes first; expected
        // are S for the saved row and N for the row the condition rejected.
        Collections.sort(states);
        assertEquals("[" + no + ":S, " + no + "x:N]", states.toString());
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("isc_user_defined_event", "id, number, name",
                new QFilter[] { new QFilter("number", "=", no) });
        assertEquals("n1", saved.getString("name"));
        // The rejected row must not have been written to the entity.
        assertEquals(null, BusinessDataServiceHelper.loadSingle("isc_user_defined_event", "id",
                new QFilter[] { new QFilter("number", "=", no + "x") }));
    }

    /** 单据数据订阅的字段都不是候选键：按主键更新本系统的实体 */
    @Test
    public void billDataSubscriptionWithoutCandidateKeyUpdatesByPrimaryKey() throws Exception {
        String topic = "t5topic" + System.nanoTime();
        DynamicObject sub = queue("isc_mq_subscriber", server(MessageQueueType.ExternalMqs), topic);
        // A null key leaves id and name as plain fields, so the task has to find the record by its
        // primary key id.
        billSubscription(sub, topic, null, null, "id", "name");

        RemoteDb.currentUser();
        DynamicObject event = BusinessDataServiceHelper.newDynamicObject("isc_user_defined_event");
        event.set("number", "t5mqbill_" + System.nanoTime());
        event.set("name", "n1");
        SaveServiceHelper.save(new DynamicObject[] { event });
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", event.getPkValue());
        data.put("name", "n2");
        // Starts the task directly from one data row without going through the queue; the returned
        // task id is polled below.
        Object taskId = TaskUtil.startBizTasks(sub.getLong("id"), Collections.singletonList(data)).get(0).getPkValue();
        DynamicObject task = null;
        // Polls for up to about 10 s until the task is loaded and out of state C.
        for (int i = 0; i < 100 && (task == null || "C".equals(task.getString("state"))); i++) {
            Thread.sleep(100);
            task = BusinessDataServiceHelper.loadSingle(taskId, "isc_mq_bill_data_task");
        }
        // The task's stack_trace is shown as the failure message if the state is not S.
        assertEquals("S", task.getString("state"), task.getString("stack_trace"));
        // The name changed from n1 to n2 on the record with the same id.
        assertEquals("n2", BusinessDataServiceHelper.loadSingle(event.getPkValue(), "isc_user_defined_event").getString("name"));
    }

    /**
     * 外部 RabbitMQ：本机的 rabbitmq-server（地址取 ISC_RABBITMQ，默认 127.0.0.1:5672，用户 guest）。
     * 发布到交换机，经路由键到订阅的队列，消费后保存到接收表（MQ 连接占用许可，宿主许可服务拒绝，不再处理）。
     */
    @Test
    public void publishAndConsumeThroughRabbitMq() throws Exception {
        String addr = broker("ISC_RABBITMQ", "127.0.0.1:5672");
        DynamicObject server = server(MessageQueueType.ExternalRabbit);
        server.set("bootstrap_servers", addr);
        server.set("user", "guest");
        server.set("password", "guest");
        // Saved so the stored server points at the probed broker with guest credentials instead of
        // the port 1 default.
        SaveServiceHelper.save(new DynamicObject[] { server });
        String topic = "t5topic" + System.nanoTime();
        // Publisher and subscriber use the same exchange and routing key, so a message published
        // on t5exchange with the topic as key reaches the subscriber's queue.
        String route = "{\"exchange\":\"t5exchange\",\"routingKey\":\"" + topic + "\"}";
        DynamicObject sub = queue("isc_mq_subscriber", server, topic);
        sub.set("custom_config", route);
        DynamicObject pub = queue("isc_mq_publisher", server, topic);
        pub.set("custom_config", route);
        // Both records are saved again together once custom_config is set; queue() had saved them
        // without it.
        SaveServiceHelper.save(new DynamicObject[] { sub, pub });
        MessageConsumer.attachListeners(server.getLong("id"));

        long id = MQUtil.publish("{\"no\":\"R1\"}", MessageQueueManager.get(server.getLong("id")), pub, "t5");

        // Excluding C keeps rows polling until the publish has left that state.
        assertEquals("S", rows("SELECT fstate FROM t_iscb_mq_data_published WHERE fid = ? AND fstate <> 'C'", id).get(0).get("fstate"));
        List<DataRow> received = rows("SELECT fstate, fdata_tag FROM t_iscb_mq_data_received WHERE fmessage_queue = ?", sub.getLong("id"));
        assertEquals("{\"no\":\"R1\"}", received.get(0).get("fdata_tag"));
        assertEquals("F", received.get(0).get("fstate"));
    }

    /**
     * 外部 RocketMQ：stubs/servers.sh 启动的名字服务器与 broker（ISC_ROCKETMQ，默认 127.0.0.1:9876）。
     * 先发布（broker 自动建主题），再以“消费组::主题”订阅，从头消费；MQ 连接占用许可，宿主许可服务拒绝，不再处理。
     */
    @Test
    public void publishAndConsumeThroughRocketMq() throws Exception {
        String addr = broker("ISC_ROCKETMQ", "127.0.0.1:9876");
        DynamicObject server = server(MessageQueueType.ExternalRocket);
        server.set("bootstrap_servers", addr);
        SaveServiceHelper.save(new DynamicObject[] { server });
        String topic = "t5topic" + System.nanoTime();
        DynamicObject pub = queue("isc_mq_publisher", server, topic);
        long id = MQUtil.publish("{\"no\":\"Q1\"}", MessageQueueManager.get(server.getLong("id")), pub, "t5");
        assertEquals("S", rows("SELECT fstate FROM t_iscb_mq_data_published WHERE fid = ? AND fstate <> 'C'", id).get(0).get("fstate"));

        // The subscriber is created only after the publish, so its consumer has to read from the
        // start of the topic to see Q1.
        DynamicObject sub = queue("isc_mq_subscriber", server, topic + "g::" + topic);
        MessageConsumer.attachListeners(server.getLong("id"));
        List<DataRow> received = rows("SELECT fstate, fdata_tag, fstack_trace FROM t_iscb_mq_data_received WHERE fmessage_queue = ?",
                sub.getLong("id"));
        assertEquals("{\"no\":\"Q1\"}", received.get(0).get("fdata_tag"));
        assertEquals("无许可", received.get(0).get("fstack_trace"));
    }

    /** 外部 Kafka：stubs/servers.sh 启动的 KRaft 模式 broker（ISC_KAFKA，默认 127.0.0.1:9092），无认证；订阅的消费组缺省为主题 */
    @Test
    public void publishAndConsumeThroughKafka() throws Exception {
        String addr = broker("ISC_KAFKA", "127.0.0.1:9092");
        DynamicObject server = server(MessageQueueType.ExternalKafka);
        server.set("bootstrap_servers", addr);
        server.set("user", null);
        SaveServiceHelper.save(new DynamicObject[] { server });
        String topic = "t5topic" + System.nanoTime();
        DynamicObject sub = queue("isc_mq_subscriber", server, topic);
        DynamicObject pub = queue("isc_mq_publisher", server, topic);
        MessageConsumer.attachListeners(server.getLong("id"));

        long id = MQUtil.publish("{\"no\":\"K1\"}", MessageQueueManager.get(server.getLong("id")), pub, "t5");

        assertEquals("S", rows("SELECT fstate FROM t_iscb_mq_data_published WHERE fid = ? AND fstate <> 'C'", id).get(0).get("fstate"));
        List<DataRow> received = rows("SELECT fstate, fdata_tag, fstack_trace FROM t_iscb_mq_data_received WHERE fmessage_queue = ?",
                sub.getLong("id"));
        assertEquals("{\"no\":\"K1\"}", received.get(0).get("fdata_tag"));
        assertEquals("无许可", received.get(0).get("fstack_trace"));
    }

    /** 订阅操作条件：字段名含连接词字母（org、creator），嵌套分组以两个右括号结尾 */
    @Test
    public void operationConditionWithLinkLettersAndNestedGroup() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("org", "o1");
        data.put("creator", "c1");
        data.put("name", "n2");
        // Trace: org = o1 and creator = c1 holds; with c2 the second term fails; in the nested
        // group org is o1 and name n2 satisfies the or; with o2 the outer and fails.
        assertTrue(FilterUtil.parseFilter("org = o1 and creator = c1", data).matches(data));
        assertFalse(FilterUtil.parseFilter("org = o1 and creator = c2", data).matches(data));
        assertTrue(FilterUtil.parseFilter("(org = o1 and (name = n1 or name = n2))", data).matches(data));
        assertFalse(FilterUtil.parseFilter("(org = o2 and (name = n1 or name = n2))", data).matches(data));
    }

    /** 关闭的端口：RocketMQ、Kafka 服务器在创建时测试连接，各报自己的连接异常 */
    @Test
    public void closedPortGivesConnectorError() {
        // Each pair is a server type and the expected start of its error message, which is
        // followed by the server name.
        for (String[] t : new String[][] { { MessageQueueType.ExternalRocket, "RocketMQ服务器“" }, { MessageQueueType.ExternalKafka, "KAFKA服务器“" } }) {
            DynamicObject server = server(t[0]);
            // The long id is boxed, so this is remove(Object); dropping it keeps stopSubscribers
            // from calling get on a server whose get throws.
            SERVERS.remove(server.getLong("id"));
            IscBizException e = assertThrows(IscBizException.class, () -> MessageQueueManager.get(server.getLong("id")));
            assertTrue(e.getMessage().startsWith(t[1] + server.getString("name")), e.getMessage());
        }
    }
}
