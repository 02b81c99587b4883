/*
 * Records each outgoing message as an isc_mq_data_published entity and sends it through a
 * MessageQueueServer. It also drives retries of both published and received messages. publish
 * builds the record, then saves and sends it inside a trace scope. The republish paths reload a
 * record, raise its retry count, reset its state and stack trace, save it, then resend the stored
 * data_tag under the same id. reconsume reloads a received record, marks it "R" and queues a
 * MsgRehandleTask. The msg_digest computed here is also used by MessageReceiver, and getNumber
 * prefers it as the trace label.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

public class MQUtil {
	private static final String ENTITY_ISC_MQ_PUBLISHER = "isc_mq_publisher";
	private static final String ENTITY_ISC_MQ_SUBSCRIBER = "isc_mq_subscriber";
	private static final String ENTITY_ISC_MQ_DATA_RECEIVED = "isc_mq_data_received";
	private static final String ENTITY_ISC_MQ_DATA_PUBLISHED = "isc_mq_data_published";

	private static final String STACK_TRACE_TAG = "stack_trace_tag";
	private static final String STACK_TRACE = "stack_trace";
	private static final String STATE = "state";
	private static final String RETRY_COUNT = "retry_count";

	/**
	 * Returns the id generated in createData. Inside the XMQP trace scope the record is saved
	 * before innerPublish runs, so the record exists even if sending throws.
	 */
	public static long publish(final String messageTag, final MessageQueueServer server, final DynamicObject publisher,
			String data_producer) {
		final DynamicObject msg = createData(messageTag, server.getConfig(), publisher, data_producer);
		final long id = msg.getLong("id");

		TraceStack.run(TraceType.XMQP, getNumber(msg), id, new TraceTask() {
			public void run() {
				Util.save(msg);
				innerPublish(messageTag, server, publisher, id);
			}
		});

		return id;
	}

	private static void innerPublish(String messageTag, MessageQueueServer server, DynamicObject publisher,
			long dataId) {
		// Charset.forName throws when the publisher's charset name is unknown. That happens before
		// the enable check below.
		Charset charset = Charset.forName(publisher.getString("charset"));
		byte[] data = messageTag.getBytes(charset);
		PublishedMessage msg = new PublishedMessage(dataId, data, charset);

		// A disabled publisher only marks the message failed and returns. Nothing is sent and the
		// counters are not touched, because the return comes before the try block.
		if (!publisher.getBoolean("enable")) {
			msg.setFailed(new KDBizException(
					String.format(ResManager.loadKDString("%s:发布主题未启用，发送失败", "MQUtil_1", "isc-iscb-platform-core"),
							publisher.getString("number"))));
			return;
		}

		String topic = D.s(publisher.getString("number"));
		String customConfig = D.s(publisher.get("custom_config"));

		try {
			// An empty custom_config uses the two-argument publish. Otherwise the three-argument
			// overload is used, and its default implementation throws
			// UnsupportedOperationException unless the server overrides it.
			if (StringUtil.isEmpty(customConfig)) {
				server.publish(topic, msg);
			} else {
				server.publish(topic, msg, customConfig);
			}
		} finally {
			// Runs in finally, so the published byte count and message count still grow when
			// server.publish throws.
			refreshCounter(data);
		}
	}

	private static void refreshCounter(byte[] data) {
		IscRuntimeInfo info = IscRuntimeInfo.get();
		info.addMqPublishedBytes(data.length);
		info.incMqPublishedCount();
	}
	
	/**
	 * Ids are handled one at a time in list order, and an exception from one id stops the ids
	 * after it.
	 */
	public static void republish(List<Object> dataIds) {
		for(Object dataId : dataIds) {
			republish(dataId);
		}
	}

	public static void republish(Object dataId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataId,
				ENTITY_ISC_MQ_DATA_PUBLISHED);
		republish(obj);
	}

	/**
	 * The retry bookkeeping is saved before sending, so the record shows the new retry count and
	 * time even when the resend fails.
	 */
	public static void republish(DynamicObject obj) {
		updateObjForRepublish(obj);
		doRepublish(obj);
	}

	/**
	 * Looks up the server by message_server_id and reloads the publisher, then resends data_tag
	 * under the record's existing id inside an XMQP2 trace scope. No new record is created;
	 * callers other than republish must do their own bookkeeping.
	 */
	public static void doRepublish(DynamicObject obj) {
		final MessageQueueServer server = MessageQueueManager.get(obj.getLong("message_server_id"));
		final DynamicObject publisher = BusinessDataServiceHelper
				.loadSingle(Long.valueOf(obj.getLong("message_queue_id")), ENTITY_ISC_MQ_PUBLISHER);

		TraceStack.run(TraceType.XMQP2, getNumber(obj), obj.getLong("id"), new TraceTask() {
			public void run() {
				innerPublish(obj.getString("data_tag"), server, publisher, obj.getLong("id"));
			}
		});
	}

	public static void reconsume(List<Object> dataIds) {
		for(Object dataId : dataIds) {
			reconsume(dataId);
		}
	}
	
	private static void reconsume(Object dataId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(dataId,
				ENTITY_ISC_MQ_DATA_RECEIVED);
		MQUtil.reconsumeHelp(obj);
	}

	/**
	 * Saves the record as "R" first, then hands the rest to LightTaskManager, so reprocessing runs
	 * asynchronously after this method returns.
	 */
	public static void reconsumeHelp(DynamicObject obj) {
		updateObjForReconsume(obj);

		DynamicObject subscriber = BusinessDataServiceHelper.loadSingle(Long.valueOf(obj.getLong("message_queue_id")),
				ENTITY_ISC_MQ_SUBSCRIBER);

		String topic = subscriber.getString("number");
		String script = D.s(subscriber.get("parse_script_tag"));
		// The tagged script wins, and parse_script is used only when D.s yields null for
		// parse_script_tag.
		if (script == null) {
			script = D.s(subscriber.get("parse_script"));
		}

		LightTaskManager.submit(new MsgRehandleTask(obj, subscriber, topic, script));
	}

	private static DynamicObject updateObjForReconsume(DynamicObject obj) {
		// Each retry adds one to the stored count, for example 2 becomes 3.
		obj.set(RETRY_COUNT, Integer.valueOf(obj.getInt(RETRY_COUNT) + 1));
		obj.set(STATE, "R");
		obj.set(STACK_TRACE, null);
		obj.set(STACK_TRACE_TAG, null);
		Util.save(obj);
		return obj;
	}

	private static DynamicObject updateObjForRepublish(DynamicObject obj) {
		obj.set(RETRY_COUNT, Integer.valueOf(obj.getInt(RETRY_COUNT) + 1));
		obj.set("published_time", new Timestamp(System.currentTimeMillis()));
		obj.set("publisher_server", NetUtil.getServerId());
		obj.set(STACK_TRACE, null);
		obj.set(STACK_TRACE_TAG, null);
		// Resets the state to "C", the same state createData gives a new record.
		obj.set(STATE, "C");
		Util.save(obj);
		return obj;
	}

	private static DynamicObject createData(String messageTag, DynamicObject server, DynamicObject publisher,
			String data_producer) {
		long id = IDService.get().genLongId();
		DynamicObject bo = BusinessDataServiceHelper.newDynamicObject(ENTITY_ISC_MQ_DATA_PUBLISHED);
		bo.set("id", Long.valueOf(id));
		bo.set(STATE, "C");
		bo.set("published_time", new Timestamp(System.currentTimeMillis()));
		bo.set("message_server", server);
		bo.set("message_queue", publisher);
		// The data column keeps at most 50 characters via StringUtil.trim, while data_tag keeps
		// the full message for resending.
		bo.set("data", StringUtil.trim(messageTag, 50));
		bo.set("data_tag", messageTag);
		bo.set("publisher_server", NetUtil.getServerId());
		bo.set("data_producer", data_producer);
		bo.set("msg_digest", parseMsgDigest(messageTag, publisher.getString("msg_digest")));
		return bo;
	}

	/**
	 * Labels traces with the digest and falls back to the short data text when the digest is null
	 * per D.s.
	 */
	static String getNumber(DynamicObject msg) {
		String s = D.s(msg.getString("msg_digest"));
		if (s == null) {
			s = msg.getString("data");
		}
		return s;
	}

	/**
	 * An empty message yields a single space. Without a digest template, the message is cut to 100
	 * characters and spaces are trimmed. Otherwise the message is parsed as JSON into $data and
	 * the template is evaluated against it. Any exception, such as invalid JSON, becomes its
	 * trimmed text instead of propagating, so callers always get a value to store.
	 */
	public static Object parseMsgDigest(String msgData, String msgDigest) {
		if (StringUtil.isEmpty(msgData)) {
			return " ";
		}
		if (StringUtil.isEmpty(msgDigest)) {
			return StringUtil.trim(StringUtil.trim(msgData, 100), " ");
		}
		try {
			Map<String, Object> ctx = new HashMap<>(1);
			ctx.put("$data", Json.toObject(msgData));
			String data = Format.parse(msgDigest, ctx).translate(ctx);
			return StringUtil.trim(StringUtil.trim(data, 100), " ");
		} catch (Exception e) {
			return StringUtil.trim(StringUtil.trim(e, 100), " ");
		}
	}
}
