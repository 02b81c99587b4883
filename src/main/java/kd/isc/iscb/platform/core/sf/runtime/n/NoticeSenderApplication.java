/*
 * Sends one notice of the configured MessageType each time the node runs. invoke clones the
 * template, so recipients and texts set for one run stay out of the shared template. Recipients
 * resolved from expressions are added to the fixed ones. The title and content are formatted
 * against the execution, and the content gets a trailing line with the source flow's number and
 * title before the message is sent.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.format.Format;

public class NoticeSenderApplication implements Application {

	private final MessageType messageType;
	private final MessageType.Message messageTemp;
	private final Format msgTitleFmt;
	private final Format msgContentFmt;

	public NoticeSenderApplication(MessageType messageType, Format msgTitleFmt, Format msgContentFmt, MessageType.Message message) {
		this.messageType = messageType;
		this.msgTitleFmt = msgTitleFmt;
		this.msgContentFmt = msgContentFmt;
		this.messageTemp = message;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// 1.组装收发消息
		MessageType.Message message = messageTemp.clone();
		// 1.1组装收件人
		List<ExprGetter> recipientsVar = message.getRecipientsVar();
		//要包括页面指定的人
		Set<Long> recipients = new HashSet<>(message.getRecipients());
		// Each expression may yield a map with "id", a list of maps or ids, or a single id value;
		// duplicate ids collapse in the set.
		for (ExprGetter exprGetter : recipientsVar) {
			Object value = exprGetter.get(e);
			try {
				if (value instanceof Map) {
					// 单个map，取id
					Map map = (Map) value;
					long pid = D.l(map.get("id"));
					// A single map whose id converts to 0 is rejected; zero ids from list elements
					// or plain values are not checked here.
					if(pid == 0) throw new RuntimeException();
					recipients.add(pid);
				} else if (value instanceof List) {
					// list列表, 逐个转为id
					List valueList = (List) value;
					for (Object val : valueList) {
						recipients.add(D.l(val instanceof Map ? ((Map) val).get("id") : val));
					}
				} else {
					// default: long
					long pid = D.l(value);
					recipients.add(pid);
				}
			} catch (Exception ex){
				StringBuilder sb = new StringBuilder();
				sb.append(String.format(ResManager.loadKDString("通知节点的接收人变量:%1$s 取到的值不正确，实际值为:%2$s请确认该变量的取值为苍穹的人员或者是手机号码。",
					"NoticeSenderApplication_0", "isc-iscb-platform-core", new Object[0]), exprGetter, value));
				throw new UnsupportedOperationException(sb.toString(), ex);
			}
		}

		// 1.2组装消息标题
		message.setFinalMsgTitle(msgTitleFmt.translate(e));
		//  1.3组装消息内容
		message.setFinalMsgContent(buildFinalMsgContent(e));
		// Recipients are replaced by the merged list without duplicates, in HashSet iteration
		// order.
		message.setRecipients(new ArrayList<>(recipients));
		// 2.发送消息
		messageType.send(message);
	}

	/**
	 * 附加消息来源的服务流程编码和名称
	 */
	public String buildFinalMsgContent(Execution e) {
		String translate = msgContentFmt.translate(e);
		// The flow number comes from the flow attribute "flow_number" and the name from the flow
		// title.
		String addition = String.format(ResManager.loadKDString("消息来源的服务流程编码是【%1$s】，服务流程名称是【%2$s】。",
			"NoticeSenderApplication_1", "isc-iscb-platform-core", new Object[0]),
			e.getRuntime().getFlow().getAttribute("flow_number"), e.getRuntime().getFlow().getTitle());
		// The addition goes on its own line, after a CRLF.
		return translate + "\r\n" + addition;
	}
}
