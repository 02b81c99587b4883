/*
 * Describes message channels and sends notifications through them. Each constant carries a coded
 * name and a map of the notice methods it supports, built in the constructor from a pair array,
 * and implements send. The single COSMIC constant handles the "system_message" method: it splits
 * recipients into phone-number-like ids, sent as SMS, and the rest, sent as system user messages
 * to the message center. Message is a mutable holder for recipients, the resolved title and
 * content, a link, and a context label used in log lines.
 */
package kd.isc.iscb.platform.core.constant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 消息类型
 */
public enum MessageType {

    COSMIC(new Pair<String, MultiLangEnumBridge>("COSMIC", new MultiLangEnumBridge("当前苍穹", "MessageType_0", "isc-iscb-platform-core")),
		    new Pair[] { new Pair<String, MultiLangEnumBridge>("system_message", new MultiLangEnumBridge("系统消息", "MessageType_1", "isc-iscb-platform-core")) }) {

	@Override
	public void send(Message message) {
	    // Any other notice method makes send do nothing.
	    if ("system_message".equals(message.noticeMethod)) {
		Set<Long> recipients = message.recipients;

		String msgContent = message.getFinalMsgContent();
		List<String> recipient_phone = new ArrayList<String>(recipients.size());
		List<Long> recipient_sys = new ArrayList<Long>(recipients.size());
		// 形如手机号的接收人走短信，其余按系统用户发送消息
		for (Long recipient : recipients) {
		    // The id's decimal text must be 11 digits, starting with 1 and then 3–9. For example,
		    // 13812345678 goes to SMS, while a user id such as 1024 goes to the system list.
		    if (String.valueOf(recipient).matches(PHONE_REGEX)) {
			recipient_phone.add(String.valueOf(recipient));
		    } else {
			recipient_sys.add(recipient);
		    }
		}
		if (recipient_phone.size() > 0) {

		    ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
		    shortMessageInfo.setMessage(msgContent);
		    shortMessageInfo.setPhone(recipient_phone);
		    // The full content is logged before it is shortened, so the log holds the untrimmed
		    // text.
		    log.info(message.getContext().text + " 待发送的短信消息体：" + shortMessageInfo);
		    // Content sent by SMS is limited through StringUtil.trim to 400, against 1200 for the
		    // message center below.
		    shortMessageInfo.setMessage(StringUtil.trim(msgContent, 400));
		    MessageServiceHelper.sendShortMessage(shortMessageInfo);
		}
		if (recipient_sys.size() > 0) {

		    MessageInfo messageInfo = new MessageInfo();
		    messageInfo.setType("message");
		    messageInfo.setUserIds(recipient_sys);
		    messageInfo.setTag(ResManager.loadKDString("集成云","MessageType_2","isc-iscb-platform-core",new Object[0]));
		    messageInfo.setTitle(message.getFinalMsgTitle());
		    messageInfo.setContent(msgContent);
		    messageInfo.setContentUrl(message.getContentUrl());

		    log.info(message.getContext().text + " 待发送的消息体：" + messageInfo);

		    messageInfo.setContent(StringUtil.trim(msgContent, 1200));
		    // The message center's id for the sent message is kept only for logging.
		    long id = MessageCenterServiceHelper.sendMessage(messageInfo);
		    log.info(message.getContext().text + "消息中心返回的消息id:" + id);
		}
	    }
	}
    };

    private Pair<String, MultiLangEnumBridge> name;
    private Map<String, MultiLangEnumBridge> types;

    public Pair<String, MultiLangEnumBridge> getName() {
	return name;
    }

    public Map<String, MultiLangEnumBridge> getTypes() {
	return types;
    }

    private static final String PHONE_REGEX = ("^1[3-9]\\d{9}$");
    private MessageType(Pair<String, MultiLangEnumBridge> name, Pair<String, MultiLangEnumBridge>[] typeArray) {
	this.name = name;
	// Later pairs with the same key overwrite earlier ones in the map.
	this.types = new HashMap<String, MultiLangEnumBridge>(typeArray.length);
	for (Pair<String, MultiLangEnumBridge> type : typeArray) {
	    types.put(type.getA(), type.getB());
	}
    }

    public abstract void send(Message message);

    public static class Message {

	private String noticeMethod;

	private Set<Long> recipients;
	private List<ExprGetter> recipientsVar;

	private String finalMsgTitle;
	private String finalMsgContent;
	/**
	 * Defaults to FLOW_MESSAGE, whose text leads each log line in send unless setContext changes
	 * it.
	 */
	private Context context = Context.FLOW_MESSAGE;

	private String contentUrl;

	public String getNoticeMethod() {
	    return noticeMethod;
	}

	public void setNoticeMethod(String noticeMethod) {
	    this.noticeMethod = noticeMethod;
	}

	public Set<Long> getRecipients() {
	    return recipients;
	}

	/**
	 * Adds to the existing set instead of replacing it, so repeated calls accumulate and duplicate
	 * ids collapse; use resetRecipients to replace the set.
	 */
	public void setRecipients(List<Long> recipients) {
	    if (this.recipients == null) {
		this.recipients = new HashSet<Long>();
	    }
	    this.recipients.addAll(recipients);
	}

	/**
	 * Drops any earlier recipients and copies the given list into a new set.
	 */
	public void resetRecipients(List<Long> recipients) {
	    this.recipients = new HashSet<Long>(recipients);
	}

	public List<ExprGetter> getRecipientsVar() {
	    return recipientsVar;
	}

	public void setRecipientsVar(List<ExprGetter> recipients_var) {
	    this.recipientsVar = recipients_var;
	}

	public String getFinalMsgTitle() {
	    return finalMsgTitle;
	}

	public void setFinalMsgTitle(String finalMsgTitle) {
	    this.finalMsgTitle = finalMsgTitle;
	}

	public String getFinalMsgContent() {
	    return finalMsgContent;
	}

	public Context getContext() {
	    return context;
	}

	public void setContext(Context context) {
	    this.context = context;
	}

	public void setFinalMsgContent(String finalMsgContent) {
	    this.finalMsgContent = finalMsgContent;
	}

	public String getContentUrl() {
	    return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
	    this.contentUrl = contentUrl;
	}


	/**
	 * Private, so only Message itself can name these values; each supplies the text prefixed to
	 * send's log lines.
	 */
	private enum Context {
	    ISC_MESSAGE(new MultiLangEnumBridge("启动方案", "MessageType_3", "isc-iscb-platform-core")),
	    FLOW_MESSAGE(new MultiLangEnumBridge("服务流程", "MessageType_4", "isc-iscb-platform-core")),
	    LINK_MESSAGE(new MultiLangEnumBridge("连接配置", "MessageType_5", "isc-iscb-platform-core"))
	    ;

	    private MultiLangEnumBridge text ;

	    Context(MultiLangEnumBridge text) {
		this.text = text;
	    }
	}
	@Override
	public Message clone() {
	    Message message = new Message();
	    message.noticeMethod = this.noticeMethod;

	    message.recipients = this.recipients == null ? null : new HashSet<Long>(this.recipients);
	    message.recipientsVar = this.recipientsVar == null ? null : new ArrayList<ExprGetter>(this.recipientsVar);

	    message.finalMsgTitle = this.finalMsgTitle;
	    message.finalMsgContent = this.finalMsgContent;
	    message.context = this.context;

	    message.contentUrl = this.contentUrl;
	    return message;
	}
    }

    private static final Log log = LogFactory.getLog(MessageType.class);


}
