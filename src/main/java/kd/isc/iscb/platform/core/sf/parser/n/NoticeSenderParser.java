/*
 * Builds the runtime application for a notice-sending node. parse validates the required settings,
 * merges the ERP and non-ERP recipient fields into one recipient string and one variable string,
 * and hands NoticeSenderApplication the target message type, the parsed title and content
 * templates, and a Message. buildMessage extracts numeric recipient ids from the recipient text
 * and turns each recipient variable expression into an ExprGetter.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.NoticeSenderApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.StringUtil;

public class NoticeSenderParser implements NodeParser, Const {
	
	/**
	 * Matches only the digits between parentheses, the lookarounds leaving the brackets out; e.g.
	 * "a(12);b(34)" yields "12" and "34".
	 */
	private static final Pattern ID_REGEX = Pattern.compile("(?<=\\()[0-9]*?(?=\\))");

	@Override
	public void parse(NodeBuilder nodeBuilder, Map<String, Object> datas) {
		this.validateData(datas);
		// String.valueOf turns a missing setting into the text "null", which is why isNullStr
		// tests for that literal.
		String targetSystem = String.valueOf(datas.get("target_system"));
		String noticeMethod = String.valueOf(datas.get("notice_method"));
		String recipient = String.valueOf(datas.get("recipient"));
		
		String recipient_noterp = String.valueOf(datas.get("recipient_noterp"));
		
		String recipientvar_erp = String.valueOf(datas.get("recipientvar_erp"));
		String recipientvar_noterp = String.valueOf(datas.get("recipientvar_noterp"));
		String msgTitle = String.valueOf(datas.get("msg_title"));
		String msgContent = String.valueOf(datas.get("msg_content"));
		
		if(isNullStr(recipient_noterp)) {
			// No separator is needed because ids are found by the regex; e.g. "(1)" + "(2)" gives
			// "(1)(2)", which still yields ids 1 and 2.
			recipient = recipient + recipient_noterp;
		}
		
		String recipientvar = "";
		
		if(isNullStr(recipientvar_erp)) {
			recipientvar = recipientvar_erp;
	
			if (!recipientvar.endsWith(";")) {
				// The trailing ';' keeps the ERP and non-ERP variable lists apart once they are
				// concatenated and later split.
				recipientvar = recipientvar + ';';
			}
		}
		if(isNullStr(recipientvar_noterp)) {
			recipientvar = recipientvar + recipientvar_noterp;
		}
		
		
		// The same empty map is passed when parsing both the title and the content templates.
		Map<String, Object> objectObjectMap = new HashMap<>();
		FlowBuilder flowBuilder = nodeBuilder.getFlowBuilder();
		nodeBuilder.biz(new NoticeSenderApplication(
			MessageType.valueOf(targetSystem),
			Format.parse(msgTitle, objectObjectMap),
			Format.parse(msgContent, objectObjectMap),
			buildMessage(noticeMethod, recipient, recipientvar, flowBuilder)));
	}
	/**
	 * Returns true when the text has non-whitespace content and is not the literal "null", i.e.
	 * when the value should be used.
	 */
	private boolean isNullStr(String recipientvar_noterp) {
		return recipientvar_noterp.trim().length() > 0 && !"null".equals(recipientvar_noterp);
	}
	private MessageType.Message buildMessage(String noticeMethod, String recipent, String recipientvar, FlowBuilder flowBuilder) {
    	Matcher idMatcher = ID_REGEX.matcher(recipent);
    	
		MessageType.Message message = new MessageType.Message();
		message.setNoticeMethod(noticeMethod);
		List<Long> ids = new ArrayList<>();
		while (idMatcher.find()) {
			ids.add(Long.parseLong(idMatcher.group()));
		}
		message.setRecipients(ids);
		// String.split drops trailing empty parts, so "a;" gives ["a"]; an empty string still
		// gives one empty element, which is passed to parseExprGetter like any other.
		String[] vars = recipientvar.split(";");
		List<ExprGetter> getters = new ArrayList<>(vars.length);
		for(String var : vars) {
			getters.add(ServiceFlowParser.parseExprGetter(flowBuilder, var));
		}
		message.setRecipientsVar(getters);
		return message;
	}

	/**
	 * target_system and notice_method are checked only for null, while title and content are also
	 * rejected when empty; all failures are collected and thrown together under the node title.
	 */
	private void validateData(Map<String, Object> datas) {
		StringBuilder sb = new StringBuilder();
		if (datas.get("target_system") == null) {
			sb.append(ResManager.loadKDString("消息接收系统不能为空；",
				"NoticeSenderParser_0", "isc-iscb-platform-core"));
		}
		if (datas.get("notice_method") == null) {
			sb.append(ResManager.loadKDString("通知方式不能为空；",
				"NoticeSenderParser_1", "isc-iscb-platform-core"));
		}
		if (StringUtil.isEmpty(D.s(datas.get("msg_title")))) {
			sb.append(ResManager.loadKDString("通知标题不能为空；",
				"NoticeSenderParser_2", "isc-iscb-platform-core"));
		}
		if (StringUtil.isEmpty(D.s(datas.get("msg_content")))) {
			sb.append(ResManager.loadKDString("通知内容不能为空；",
				"NoticeSenderParser_3", "isc-iscb-platform-core"));
		}
		if (sb.length() > 0) {
			StringBuilder tmp = new StringBuilder();
			tmp.append(String.format(ResManager.loadKDString("节点[%1$s] 中的", "NoticeSenderParser_4", "isc-iscb-platform-core"), datas.get("title")))
				.append(sb);
			throw new KDBizException(tmp.toString());
		}

	}
}
