/*
 * Sends per-row notification messages during a data copy run. The constructor reads a notification
 * scheme record into three things: a template context, compiled recipient scripts and a list of
 * fixed recipient ids. Each sendMessage call fills the context with the current row, resolves
 * recipients, title and content from it, and hands the message to MessageType.COSMIC. The context
 * map is reused across rows, so each call overwrites its row and error entries. A counter kept in
 * DataCopyParam caps how many messages the run sends, and a failure while sending is only logged
 * as a warning.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.constant.MessageType.Message;
import kd.isc.iscb.platform.core.dc.e.DataCopyEvent.Type;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class DataCopyMessageSender {

	/**
	 * Captures the digits between a pair of parentheses, so "a(12);b(34)" yields "12" and "34".
	 * The lazy quantifier still stretches to the closing parenthesis because of the lookahead.
	 */
	private static final Pattern ID_REGEX = Pattern.compile("(?<=\\()[0-9]*?(?=\\))");
	private static final Log logger = LogFactory.getLog(DataCopyMessageSender.class);

	/**
	 * Variables visible to the title, content and recipient scripts. initCtx puts the fixed run
	 * data in once, and prepareCtx replaces the row data on every send.
	 */
	private final Map<String, Object> ctx = new HashMap<>();
	private static final List<String> PERSON_STR = Arrays.asList("person_var", "outsideperson_var");
	private static final List<String> MSG_STR = Arrays.asList("msg_title", "msg_content");

	private final Script titleScript = Script.compile("$${msg_title}");
	private final Script contentScript = Script.compile("$${msg_content}");

	/**
	 * Recipient scripts are keyed by their own source text, so a variable listed twice is compiled
	 * and evaluated once.
	 */
	private final Map<String, Script> personScriptMap = new HashMap<>();
	
	private final int MAX_MSG_NUM;

	private final DataCopyParam dataCopyParam;
	private final String MESSAGE_SENDER_NUMBER;
	/**
	 * Ids parsed from the scheme's person fields by buildMessage. They are set on each new
	 * message, and setPerson later sets the list again from the evaluated scripts.
	 */
	private final List<Long> recipients = new ArrayList<>();

	public DataCopyMessageSender(DataCopyParam param, DynamicObject object) {
		this.dataCopyParam = param;
		// 上限只有500条
		this.MAX_MSG_NUM = Math.min(D.i(object.get("maxmsgnum")), 500);
		this.MESSAGE_SENDER_NUMBER = D.s(object.get("number"));

		// Each of these three calls fills separate state (ctx, personScriptMap, recipients), and
		// all of it must be ready before the first send.
		initCtx(object);
		initPersonScript(object);
		buildMessage(object);
	}

	public void sendMessage(Type type, Map<String, Object> src, Map<String, Object> tar, Throwable error) {
		// Rows marked as ignored on either side produce no message and are not counted against the
		// limit.
		if (MarkedReader.isIgnored(src) || MarkedReader.isIgnored(tar)) {
			return;
		}
		// The count is taken before the message is built, so a row whose sending later fails still
		// uses up the quota.
		if (overMaxSendNum(type)) {
			return;
		}

		Message message = new Message();
		message.setNoticeMethod("system_message");
		// 在构造函数赋值
		message.setRecipients(recipients);
		// Errors from recipient scripts, templates or the send itself end up in this catch, so the
		// caller never sees them.
		try {
			sendMessage(castDesc(type.name()), src, tar, error, message);
		} catch (Exception e) {
			// 异常不向上抛出，仅记录告警
			logger.warn("单据级消息发送失败，"
					+ "单据通知方案编码为[" + MESSAGE_SENDER_NUMBER 
					+ "]，启动方案编码为[" + dataCopyParam.getTrigger().get("number") 
					+ "]，异常信息：xxx" + StringUtil.getCascadeMessage(e), e);
		}
	}

	/**
	 * 每次发送消息的时候都判断一次，如果超过，直接抛弃即可
	 */
	private boolean overMaxSendNum(Type type) {
		// The counter lives in DataCopyParam, so it is shared by every sender holding the same
		// param. With MAX_MSG_NUM 500, call 501 logs the warning and is skipped, and calls 502
		// onward are skipped silently.
		int count = this.dataCopyParam.incMessageCount();
		if (count > this.MAX_MSG_NUM) {
			if (count == this.MAX_MSG_NUM + 1) {
				logger.warn("当前执行情况：" + castDesc(type.name()) + "编码为[" + this.dataCopyParam.getTrigger().get("number") +
						"]的启动方案对应的单据通知方案[" + this.MESSAGE_SENDER_NUMBER + "]单据级消息通知发送条数超出最大阀值" +
						this.MAX_MSG_NUM + "，已取消发送。");
			}
			return true;
		}
		return false;
	}

	/**
	 * Turns row event names into localized status text for the data_execute_status variable and
	 * the log. Any other name passes through unchanged.
	 */
	private String castDesc(String desc) {
		if ("OnRowSuccess".equals(desc)) {
			return ResManager.loadKDString("单据执行成功", "DataCopyMessageSender_5", "isc-iscb-platform-core");
		} else if ("OnRowFailed".equals(desc)) {
			return ResManager.loadKDString("单据执行失败", "DataCopyMessageSender_6", "isc-iscb-platform-core");
		}
		return desc;
	}

	private void sendMessage(String statusDesc, Map<String, Object> src, Map<String, Object> tar, Throwable error,
			Message message) {
		// The context must be filled first, because the recipient scripts and the title and
		// content scripts all read from it.
		prepareCtx(statusDesc, src, tar, error);

		setPerson(message);
		setMsg(message);
		// 发送单据消息
		MessageType.COSMIC.send(message);
	}

	private void setPerson(Message message) {
		List<Long> tempList = new ArrayList<Long>();
		// A script may yield a map with an id, a list of maps or raw values, or a single value. A
		// map whose id is 0 is dropped, while list items and single values are added as converted.
		for (Map.Entry<String, Script> entry : this.personScriptMap.entrySet()) {
			Object person = entry.getValue().eval(this.ctx);
			try {
				if (person instanceof Map) {
					Map personMap = (Map) person;
					long pid = D.l(personMap.get("id"));
					if (pid != 0) {
						tempList.add(pid);
					}
				} else if (person instanceof List) {
					List personList = (List) person;
					for (Object val : personList) {
						tempList.add(D.l(val instanceof Map ? ((Map) val).get("id") : val));
					}
				} else {
					long pid = D.l(person);
					tempList.add(pid);
				}
			} catch (Exception ex) {
				// A conversion failure is rethrown naming the variable and the value it produced.
				// The public sendMessage catches it and logs it.
				throw new UnsupportedOperationException(String.format(ResManager.loadKDString(
						"单据消息发送的接收人变量: “%1$s”取到的值不正确，实际值为:%2$s，请确认该变量的取值为苍穹的人员或者是手机号码。",
						"DataCopyMessageSender_7", "isc-iscb-platform-core"), entry.getKey(), person), ex);
			}
		}

		// Replaces the list set from the fixed ids with the one built from the scripts.
		message.setRecipients(tempList);
	}

	private void setMsg(Message message) {
		message.setFinalMsgTitle(D.s(this.titleScript.eval(this.ctx)));
		message.setFinalMsgContent(D.s(this.contentScript.eval(this.ctx)));
	}

	private void initPersonScript(DynamicObject object) {
		for (String fieldName : PERSON_STR) {
			String str = D.s(object.getString(fieldName));
			if (str != null) {
				// One field may list several variables separated by semicolons, and each is
				// compiled as its own script.
				String[] persons = str.split(";");
				for (String person : persons) {
					this.personScriptMap.put(person, Script.compile(person));
				}
			}
		}
	}

	private void initCtx(DynamicObject object) {
		ctx.put("schema_id", this.dataCopyParam.getSchema().getPkValue());
		ctx.put("schema_number", this.dataCopyParam.getSchema().get("number"));
		ctx.put("schema_name", this.dataCopyParam.getSchema().get("name"));

		ctx.put("trigger_id", this.dataCopyParam.getTrigger().getPkValue());
		ctx.put("trigger_number", this.dataCopyParam.getTrigger().get("number"));
		ctx.put("trigger_name", this.dataCopyParam.getTrigger().get("name"));

		ctx.put("task_id", this.dataCopyParam.getExecutionId());
		if (this.dataCopyParam.getExecution() != null) {
			ctx.put("task_number", this.dataCopyParam.getExecution().getString("number"));
			ctx.put("task_name", this.dataCopyParam.getExecution().getString("name"));
		}

		// Templates are stored only when configured, under the keys that titleScript and
		// contentScript read.
		for (String s : MSG_STR) {
			String str = D.s(object.getString(s));
			if (str != null) {
				ctx.put(s, str);
			}
		}
	}

	private void prepareCtx(String desc, Map<String, Object> src, Map<String, Object> tar, Throwable error) {
		ctx.put("data_execute_status", desc);
		ctx.put("src", src);
		ctx.put("tar", tar);
		// Error keys are set to null explicitly, because the reused context would otherwise keep
		// the previous failed row's message.
		if (error != null) {
			ctx.put("$error", StringUtil.getCascadeMessage(error));
			ctx.put("$error_tag", StringUtil.toString(error));
		} else {
			ctx.put("$error", null);
			ctx.put("$error_tag", null);
		}
	}

	private void buildMessage(DynamicObject object) {
		String person = D.s(object.get("person"));
		if (person != null) {
			buildMessage(person);
		}
		person = D.s(object.get("outsideperson"));
		if (person != null) {
			buildMessage(person);
		}
	}

	private void buildMessage(String person) {
		Matcher idMatcher = ID_REGEX.matcher(person);
		List<Long> ids = new ArrayList<Long>();
		while (idMatcher.find()) {
			ids.add(Long.parseLong(idMatcher.group()));
		}
		recipients.addAll(ids);
	}

}
