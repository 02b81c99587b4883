/*
 * Runs as a light task that re-parses one received message's data_tag text and hands it to
 * MessageReceiver.handleMessage for the given subscriber. It then writes the outcome back to the
 * received-message row. The row is keyed by fid, the message's primary key, and gets state S, N or
 * F plus the disposal time.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 重新处理一条已接收的消息（isc_mq_data_received）：重新解析并分发给订阅的任务，回写处理结果
 */
public class MsgRehandleTask implements LightTask {
	private static final String TABLE = "t_iscb_mq_data_received";

	private final DynamicObject msg;
	private final DynamicObject subscriber;
	private final String topic;
	private final String script;

	public MsgRehandleTask(DynamicObject msg, DynamicObject subscriber, String topic, String script) {
		this.msg = msg;
		this.subscriber = subscriber;
		this.topic = topic;
		this.script = script;
	}

	@Override
	public String getId() {
		// The task ID is the message's primary key.
		return String.valueOf(msg.getPkValue());
	}

	@Override
	public String toString() {
		return topic + "@" + msg.getPkValue();
	}

	@Override
	public void run() {
		Map<String, Object> state = new HashMap<>();
		state.put("fid", D.l(msg.getPkValue()));
		try {
			Object data = parseData(D.s(msg.get("data_tag")));
			boolean handled = MessageReceiver.handleMessage(msg, D.l(subscriber.getPkValue()), data);
			// S when handleMessage returns true, N when it returns false.
			state.put("fstate", handled ? "S" : "N");
		} catch (Throwable e) {
			String s = StringUtil.toString(e);
			state.put("fstate", "F");
			state.put("fstack_trace", StringUtil.trim(s, 50));
			state.put("fstack_trace_tag", s);
		}
		// The time is recorded on success and on failure alike.
		state.put("fdisposed_time", new Timestamp(System.currentTimeMillis()));
		// The update runs on its own ISCB connection, which is closed in finally even if the
		// update throws.
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			TableUtil.update(cn, SelfConnectionFactory.getTable(TABLE), state);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * 有解析脚本就执行，没有则按json解析
	 */
	private Object parseData(String message) {
		if (script == null) {
			return Script.parseJson(message);
		}
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("$data", message);
		// The script sees the raw message text as $data, and its result becomes the data handed
		// on.
		return Script.compile(script).eval(ctx);
	}
}
