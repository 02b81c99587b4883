/*
 * Tests service flows driven by message queue topics, plus an RPA node. The nested Topic saves a
 * queue server with a subscriber and a publisher under one topic name, then attaches listeners.
 * Its send method publishes a message, polls until a received row appears, calls MQUtil.reconsume
 * on that row, and polls until its state leaves R. Each message test checks that the received row
 * ended as S and that the flow reacted: a message starter creates a new instance, and a message
 * waiting node resumes only when a message field matches the instance's key. The RPA test runs
 * synchronously and reads the task fields the node wrote into an object variable.
 */
package kd.isc.iscb.platform.core.sf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.dc.mq.MessageConsumer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueManager;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueType;

/**
 * 消息启动、消息等待和 RPA 节点。消息经华为 MQS 替身到达订阅主题；MQS 连接占用许可，宿主许可服务拒绝，
 * 消息保存为失败，再由重新处理（MQUtil.reconsume）路由到流程。
 */
public class MessageFlowTest extends HostTestBase {

    /** 同一服务器上的订阅主题和发布主题（同名） */
    static final class Topic {
        /**
         * Server row; its id is used to attach listeners and to look up the queue manager in send.
         */
        final DynamicObject server = BusinessDataServiceHelper.newDynamicObject("isc_mq_server");
        final DynamicObject sub;
        final DynamicObject pub;

        Topic() {
            // nanoTime makes the topic name unique, so rows and listeners from earlier tests don't
            // clash with this one.
            String topic = "t26topic" + System.nanoTime();
            server.set("number", topic);
            server.set("name", topic);
            server.set("type", MessageQueueType.ExternalMqs);
            server.set("enable", "1");
            server.set("bootstrap_servers", "127.0.0.1:1");
            server.set("user", "u");
            server.set("password", "p");
            server.set("createtime", new Timestamp(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[] { server });
            sub = queue("isc_mq_subscriber", topic);
            pub = queue("isc_mq_publisher", topic);
            // Runs only after both queue rows are saved, so they are already stored when listeners
            // are attached for this server id.
            MessageConsumer.attachListeners(server.getLong("id"));
        }

        private DynamicObject queue(String entity, String topic) {
            DynamicObject q = BusinessDataServiceHelper.newDynamicObject(entity);
            q.set("number", topic);
            q.set("name", topic);
            q.set("enable", "1");
            q.set("charset", "UTF-8");
            q.set("mq_server", server);
            SaveServiceHelper.save(new DynamicObject[] { q });
            // Reloads the row so callers get it as stored, with its id and server reference.
            return BusinessDataServiceHelper.loadSingle(q.getPkValue(), entity);
        }

        /** 发布一条消息，等它被接收后重新处理，返回处理后的接收状态 */
        String send(String json) throws Exception {
            MQUtil.publish(json, MessageQueueManager.get(server.getLong("id")), pub, "t26");
            Object id = null;
            // Waits up to 100 × 100 ms, about 10 s, for a received row whose data_tag equals the
            // exact JSON text sent; matching on the tag keeps messages on the same topic apart.
            for (int i = 0; i < 100 && id == null; i++) {
                Thread.sleep(100);
                List<?> rows = QueryServiceHelper.query("isc_mq_data_received", "id", new QFilter[] {
                        new QFilter("message_queue", "=", sub.getPkValue()), new QFilter("data_tag", "=", json) });
                id = rows.isEmpty() ? null : ((DynamicObject) rows.get(0)).get("id");
            }
            // Reconsume routes the received row to the flows; it is called explicitly for that one
            // id.
            MQUtil.reconsume(Arrays.asList(id));
            // R is taken as the in-progress state. Starting from it forces at least one read, and
            // the loop stops at the first other value (for example S after success) or after about
            // 10 s.
            String state = "R";
            for (int i = 0; i < 100 && "R".equals(state); i++) {
                Thread.sleep(100);
                state = BusinessDataServiceHelper.loadSingle(id, "isc_mq_data_received").getString("state");
            }
            return state;
        }
    }

    @Test
    public void messageOnSubscribedTopicStartsFlow() throws Exception {
        Topic t = new Topic();
        SfFixture f = new SfFixture();
        // MESSAGE init mode makes the saved flow start on incoming messages instead of manually.
        f.initMode = "MESSAGE";
        f.objVar("msg", SfFixture.selfSchema()).var("r", "string", false, true, null);
        // Resource alias sub points at the subscriber row; the start node refers to the alias, not
        // the id.
        f.res("sub", "isc_mq_subscriber", t.sub.getLong("id"));
        // The key-value pairs after the type become node properties: subscriber alias sub and
        // target variable msg.
        f.node("start", "MessageStarter", "mq_subscriber", "sub", "variables_value", "msg");
        f.node("s", "Script", "script", "r = msg.no;");
        f.link("start", "s", null);
        long flowId = f.save();
        ServiceFlowHelper.release(f.number);

        // S means the received message was processed, not that the flow finished, hence the wait
        // below.
        assertEquals("S", t.send("{\"no\":\"M1\"}"));
        // Instances belong to the released flow id, not the design id returned by save.
        long released = ServiceFlowParser.findReleasedFlowId(flowId);
        // Polls for up to about 10 s until one instance of the released flow is Complete.
        for (int i = 0; i < 100 && SfFixture.count(released, "Complete") == 0; i++) {
            Thread.sleep(100);
        }
        // The flow number is new, so the first instance of its released flow is the one the
        // message started.
        Object inst = QueryServiceHelper.query("isc_sf_proc_inst", "id", new QFilter[] { new QFilter("flow", "=", released) }).get(0).get("id");
        // r was set from msg.no, so it holds M1 from the JSON that was sent.
        assertEquals("M1", ((Map<?, ?>) ServiceFlowHelper.getState(((Number) inst).longValue()).get("output")).get("r"));
    }

    @Test
    public void messageWaitingWakesOnMatchingMessageOnly() throws Exception {
        Topic t = new Topic();
        SfFixture f = new SfFixture();
        f.var("key", "string", true, false, null).var("r", "string", false, true, null).objVar("got", SfFixture.selfSchema());
        f.res("sub", "isc_mq_subscriber", t.sub.getLong("id"));
        f.node("start", "ManualStarter");
        Map<String, Object> cond = new LinkedHashMap<String, Object>();
        // The filter compares message field no with the flow variable key, which is K1 from the
        // start arguments.
        cond.put("filter_column", "no");
        cond.put("filter_value", "key");
        f.node("wait", "MessageWaiting", "mq_subscriber", "sub", "variables_value", "got",
                "filter_entry", Collections.singletonList(cond));
        f.node("after", "Script", "script", "r = got.name;");
        f.link("start", "wait", null).link("wait", "after", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        long inst = ServiceFlowHelper.start(f.number, Arrays.<Object> asList("K1"));
        // Waiting means the instance is parked at the message node.
        assertEquals("Waiting", SfFixture.waitStarted(inst));

        // A message whose no is OTHER is still processed (S) but must not wake the instance.
        assertEquals("S", t.send("{\"no\":\"OTHER\",\"name\":\"no\"}"));
        // Gives a wrongly woken instance a second to move on before checking that it is still
        // waiting.
        Thread.sleep(1000);
        assertEquals("Waiting", SfFixture.waitStarted(inst));

        // The matching message carries name yes, which the after node copies into r.
        assertEquals("S", t.send("{\"no\":\"K1\",\"name\":\"yes\"}"));
        assertEquals("Complete", SfFixture.waitState(inst));
        assertEquals("yes", ((Map<?, ?>) ServiceFlowHelper.getState(inst).get("output")).get("r"));
    }

    @Test
    public void rpaNodeStartsTaskAndGoesOnWithTheAnswer() throws Exception {
        SfFixture f = new SfFixture();
        f.var("a", "string", true, false, null).var("r", "string", false, true, null).objVar("task", SfFixture.selfSchema());
        f.node("start", "ManualStarter");
        // The RPA node gets flow RF01, a robot id and a version, writes its task result to
        // variable task, and maps its parameter p from variable a.
        f.node("rpa", "RPA", "rpa_flow", "RF01", "rpa_robot_id", "robot1", "version", "1.0", "output", "task",
                "input", Collections.singletonMap("p", Collections.singletonMap("param_var", "a")));
        f.node("s", "Script", "script", "r = task.number + '/' + task.params.p + '/' + task.state;");
        f.link("start", "rpa", null).link("rpa", "s", null);
        f.save();
        ServiceFlowHelper.release(f.number);
        Map<?, ?> out = (Map<?, ?>) ServiceFlowHelper.execute(f.number, Arrays.<Object> asList("v1")).get("output");
        // The expected text joins the task number RF01, parameter p (v1, passed in as a) and the
        // task state RUNNING.
        assertEquals("RF01/v1/RUNNING", out.get("r"));
    }
}
