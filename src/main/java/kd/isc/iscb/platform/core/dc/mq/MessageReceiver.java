/*
 * Handles each message a subscribed topic delivers. It decodes the bytes with the subscriber's
 * charset, saves a row in t_iscb_mq_data_received, updates the consumed counters and, when
 * licensed, submits an InitiateTask. The task parses the payload with the parse script or as JSON,
 * routes it through the handler chain in innerHandleMessage, and writes the final state back to
 * the same row. The states are "R" on receipt, "F" without a license or on error, "S" when a
 * handler took the data, and "N" when none did. The request context captured at construction is
 * restored for every message, after the server may swap it.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceTask;

public final class MessageReceiver {
	private static final String STATE_FIELD = "fstate";
	/**
	 * volatile so that a table loaded lazily by one delivery thread is seen by the others, as
	 * getMsgTable relies on.
	 */
	private volatile Table msgTable;
	/**
	 * Captured from the thread that constructs the receiver, which is the thread running
	 * MessageConsumer, and restored on each delivery thread.
	 */
	private RequestContext ctx = RequestContext.get();
	private String topic;
	private long subscriber;
	private long mqServer;
	private Charset charset;
	private Script parseScript;
	private String msgDigestScript;
	private MessageQueueServer server;

	static {
		// Runs once when the class loads, before any constructor compiles a parse script.
		Functions.init();
	}

	public MessageReceiver(String topic, long subscriber, MessageQueueServer messageQueueServer, long mqServer,
			Charset charset, String parseScript, String msgDigestScript) {
		this.topic = topic;
		this.subscriber = subscriber;
		this.mqServer = mqServer;
		this.charset = charset;
		// The script is compiled once here. If compilation throws, construction fails,
		// innerAttachListener logs it, and that subscriber gets no listener.
		this.parseScript = (parseScript == null ? null : Script.compile(parseScript));
		this.msgDigestScript = msgDigestScript;
		this.server = messageQueueServer;
	}

	public MessageQueueServer getMessageQueueServer() {
		return server;
	}

	public void handleMessage(byte[] data) {
		// Decoding uses the subscriber's configured charset, so a mismatch with the sender garbles
		// the text rather than failing.
		String message = new String(data, charset);
		RequestContext ctx = server.getContext(this.ctx, message);
		RequestContextCreator.restoreForMQ(ctx);

		Table table = getMsgTable();
		boolean hasLicense = IscLicenseUtil.mqHasLicense(mqServer);
		// 直接保存数据，保证数据不丢失
		Map<String, Object> map = prepareForSave(message, hasLicense);
		saveData(table, map);
		IscRuntimeInfo info = IscRuntimeInfo.get();
		info.addMqConsumedBytes(data.length);
		info.incMqConsumedCount();

		// Without a license processing ends here, and the row keeps the "F" state set in
		// prepareForSave.
		if (hasLicense) {
			TraceStack.traceMQ(topic, new TraceTask() {
				public void run() {
					// The task gets the same map, so it updates the row by the fid just inserted
					// and parses the full fdata_tag text.
					LightTaskManager.submit(new InitiateTask(table, mqServer, subscriber, topic, parseScript, map));
				}
			});
		}
	}

	/**
	 * 提交异步任务：根据mq的配置，数据转换
	 */
	private static final class InitiateTask implements LightTask {
		private String msgData;
		private long id;
		private String topic;
		private Table msgTable;
		private Script parseScript;
		private long mqServer;
		private long subscriber;

		private InitiateTask(Table table, long mqServer, long subscriber, String topic, Script parseScript,
				Map<String, Object> map) {
			this.msgData = (String) map.get("fdata_tag");
			this.id = D.l(map.get("fid"));
			this.msgTable = table;
			this.topic = topic;
			this.parseScript = parseScript;
			this.mqServer = mqServer;
			this.subscriber = subscriber;
		}

		public String getId() {
			return String.valueOf(this.id);
		}

		public String toString() {
			return this.topic + "@" + this.id;
		}

		/**
		 * Any Throwable from parsing, loading or handling is stored as state "F" with its stack
		 * trace, and success stores "S" or "N". An exception from updateState itself is not caught
		 * here.
		 */
		public void run() {
			try {
				MessageQueueManager.get(mqServer);
				Object data = parseData();
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(Long.valueOf(id),
						"isc_mq_data_received");
				boolean handled = MessageReceiver.handleMessage(obj, subscriber, data);
				updateState(msgTable, prepareSuccessStateData(id, handled));
			} catch (Throwable e) {
				updateState(msgTable, prepareErrorStateData(id, e));
			}
		}

		/**
		 * 有parseScript就执行，没有则按json解析
		 */
		private Object parseData() {
			Object data;
			if (parseScript == null) {
				data = Script.parseJson(msgData);
			} else {
				Map<String, Object> ctx = new HashMap<>();
				ctx.put("$data", msgData);
				data = parseScript.eval(ctx);

			}
			return data;
		}

		private Map<String, Object> prepareErrorStateData(long id, Throwable e) {
			Map<String, Object> data = new HashMap<>();
			data.put("fid", id);
			data.put("fdisposed_time", new Timestamp(System.currentTimeMillis()));
			data.put("fstate", "F");
			String s = StringUtil.toString(e);
			// Keeps min(length - 2, 50) characters plus "..". A 200-character text gives its first
			// 50 characters plus "..", and a 10-character text gives 8 plus "..".
			data.put("fstack_trace", s.substring(0, Math.min(s.length() - 2, 50)) + "..");
			data.put("fstack_trace_tag", s);
			return data;
		}

		private void updateState(Table table, Map<String, Object> data) {
			Connection cn = TX.getConnection("ISCB", false, new String[0]);
			try {
				TableUtil.update(cn, table, data);
			} finally {
				DbUtil.close(cn, true);
			}
		}

		private Map<String, Object> prepareSuccessStateData(long id, boolean handled) {
			Map<String, Object> data = new HashMap<>();
			data.put("fid", id);
			data.put("fdisposed_time", new Timestamp(System.currentTimeMillis()));
			if (handled) {
				data.put("fstate", "S");
			} else {
				data.put("fstate", "N");
			}
			return data;
		}
	}

	/**
	 * 保存数据到接收表
	 */
	private void saveData(Table table, Map<String, Object> data) {
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			TableUtil.insert(cn, table, data);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private Map<String, Object> prepareForSave(String message, boolean hasLicense) {
		Map<String, Object> map = new HashMap<>();
		long id = IDService.get().genLongId();
		map.put("fid", id);
		map.put(STATE_FIELD, "R");
		map.put("freceived_time", new Timestamp(System.currentTimeMillis()));
		map.put("fmessage_server", mqServer);
		map.put("fmessage_queue", subscriber);
		// Keeps min(length - 2, 50) characters plus "..", and Math.max prevents a negative end
		// index. For example, "hello" becomes "hel..", and a one-character message becomes just
		// "..".
		map.put("fdata", message.substring(0, Math.max(0, Math.min(message.length() - 2, 50))) + "..");
		map.put("fdata_tag", message);
		map.put("freceiver_server", NetUtil.getServerId());
		// The digest uses this subscriber's template, with the same fallbacks described in
		// MQUtil.parseMsgDigest.
		map.put("fmsg_digest", MQUtil.parseMsgDigest(message, msgDigestScript));
		// Without a license the row is inserted directly as "F" with a localized note instead of
		// "R", so it still records the message.
		if (!hasLicense) {
			map.put(STATE_FIELD, "F");
			map.put("fstack_trace", ResManager.loadKDString("无许可", "MessageReceiver_0", "isc-iscb-platform-core"));
		}
		return map;
	}

	/**
	 * Concurrent first calls may each load the table, and each returns the instance it loaded
	 * while the last write stays cached.
	 */
	private Table getMsgTable() {
		Table table = this.msgTable;
		if (table != null) {
			return table;
		}

		this.msgTable = table = SelfConnectionFactory.getTable("t_iscb_mq_data_received");
		return table;
	}

	/**
	 * Runs the handler chain inside an XMQC trace scope labelled by the record's digest or data,
	 * and unboxes the Boolean the trace task returns.
	 */
	static boolean handleMessage(DynamicObject dataReceived, long subscriber, Object data) {
		final String number = MQUtil.getNumber(dataReceived);
		final long id = dataReceived.getLong("id");
		return (Boolean) TraceStack.run(TraceType.XMQC, number, id, new TraceTask() {
			public Object invoke() {
				return innerHandleMessage(subscriber, data);
			}
		});
	}

	/**
	 * Data that is not a List is wrapped as a one-element list. The handlers are tried in a fixed
	 * order: data flows, SF tasks, DC tasks, API invocation, then biz tasks. The first non-empty
	 * result stops the chain with true. invokeApi receives the raw data rather than the list, and
	 * the method returns false when every handler returns nothing.
	 */
	private static boolean innerHandleMessage(long subscriber, Object data) {
		List<Map<String, Object>> list = (List) (data instanceof List ? data
				: Collections.singletonList(data));
		if (!DataFlowRouter.startDataFlow(subscriber, list).isEmpty()) {
			return true;
		}

		List<Long> releaseSfIds = TaskUtil.startSfTasks(subscriber, list);
		if (releaseSfIds.size() > 0) {
			return true;
		}

		List<DynamicObject> dcTasks = TaskUtil.startDcTasks(subscriber, list);
		if (dcTasks.size() > 0) {
			return true;
		}

		List<Object> invokeResults = TaskUtil.invokeApi(subscriber, data);
		if (invokeResults.size() > 0) {
			return true;
		}

		List<DynamicObject> bizTasks = TaskUtil.startBizTasks(subscriber, list);
		if (bizTasks.size() > 0) {
			return true;
		}

		return false;
	}

}
