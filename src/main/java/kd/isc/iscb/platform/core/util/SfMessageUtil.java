/*
 * Loads the enabled notification settings of a service flow, groups them by the flow event that
 * should trigger them, and sends one message per setting when that event occurs.
 * getServiceFlowMessage reads the records, and parseEvent files each one under every event named
 * in its execute field as a MessageInfo holding parsed recipients, title and content. A
 * CompiledMessageInfo prepares recipient variables and the title and content templates against a
 * context map. Its buildMessageAndSend evaluates them against a running Execution, merges fixed
 * and resolved recipients through getMessagePerson, and hands the message to the MessageType
 * chosen by target_system.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.script.Script;

/**
 * 解析服务流程消息实体信息
 *
 */
public class SfMessageUtil implements Const {
    private static final Log logger = LogFactory.getLog(SfMessageUtil.class);


    /**
     * 建立流程所绑定的消息
     *
     * @param flowId
     * @return
     */
    public static Map<Event, List<MessageInfo>> getServiceFlowMessage(long flowId) {

        // Only records of this flow with status "1" are loaded; no match gives an empty map.
        QFilter[] qFilters = QFilterUtil.builder().put("flow", "=", flowId).put("status", "=", "1").build();

        DynamicObject[] msgObjs = BusinessDataServiceHelper.
                load("isc_flow_notification",
                        "id," +
                                "flow," +
                                "execute," +
                                "target_system," +
                                "notice_method," +
                                "recipient," +
                                "recipient_noterp," +
                                "recipientvar_erp," +
                                "recipientvar_noterp," +
                                "title," +
                                "content",
                        qFilters);

        // Events with no matching setting get no key, so a lookup for them returns null rather
        // than an empty list.
        Map<Event, List<MessageInfo>> msgMap = new HashMap<Event, List<MessageInfo>>();
        for (DynamicObject msg : msgObjs) {
            parseEvent(msg, msgMap);
        }
        return msgMap;
    }

    /**
     * 根据消息执行状态分配事件
     *
     * @param msg
     * @param msgMap
     */
    private static void parseEvent(DynamicObject msg, Map<Event, List<MessageInfo>> msgMap) {


        // These are substring checks against the constant names, so one setting can land under
        // several events: execute "Complete,Failed" files it under ON_COMPLETED and ON_SUSPENED,
        // each with its own MessageInfo.
        String execute = msg.getString("execute");
        if (execute.contains(MessageProcessState.Complete.name())) {
            createAndAdd(msg, msgMap, Event.ON_COMPLETED);
        }
        if (execute.contains(MessageProcessState.Failed.name())) {
            // The Failed state maps to the suspended event.
            createAndAdd(msg, msgMap, Event.ON_SUSPENED);
        }
        if (execute.contains(MessageProcessState.Terminated.name())) {
            createAndAdd(msg, msgMap, Event.ON_TERMINATED);
        }

    }

    private static void createAndAdd(DynamicObject msg, Map<Event, List<MessageInfo>> msgMap, Event event) {
        // Creates the list for the first setting of an event and appends later settings in load
        // order.
        List<MessageInfo> msgObjList = msgMap.computeIfAbsent(event, k -> new ArrayList<>());
        msgObjList.add(new MessageInfo(msg));
    }

    /**
     * 获取接收人信息
     *
     * @param compiledInfo
     * @param e
     * @return
     */
    public static List<Long> getMessagePerson(CompiledMessageInfo compiledInfo, Execution e) {
        // Recipients are appended in order: fixed internal ids, fixed external values, then
        // resolved internal and external variables. Duplicates across these sources are kept
        // because the result is a list.
        MessageInfo info = compiledInfo.messageInfo;
        List<Long> recipients = new ArrayList<>();
        if (info.recipient != null) {
            recipients.addAll(info.recipient);
        }
        if (info.recipient_noterp != null) {
            recipients.addAll(info.recipient_noterp);
        }
        if (!compiledInfo.innerRecipientVariableFormats.isEmpty()) {
            List<Long> inner_person = parsePerson(compiledInfo.innerRecipientVariableFormats, e);
            // The warning fires when no id was resolved or when fewer ids came back than variables
            // were configured; the resolved ids are still added.
            if (inner_person.isEmpty() || info.recipientvar_erp.size() > inner_person.size()) {
                logger.warn(String.format("根据苍穹用户（变量）:%s,获取到的实际变量值为：%s", info.recipientvar_erp.toString(), inner_person.toString()));
            }
            recipients.addAll(inner_person);
        }

        if (info.recipientvar_noterp != null) {
            List<Long> outer_person = parsePerson(compiledInfo.outerRecipientVariableFormats, e);
            if (outer_person.isEmpty() || info.recipientvar_noterp.size() > outer_person.size()) {
                logger.warn(String.format("根据非苍穹用户（变量）:%s,获取到的实际变量值为：%s", info.recipientvar_noterp.toString(), outer_person.toString()));
            }
            recipients.addAll(outer_person);
        }
        return recipients;

    }

    /**
     * 根据变量人员解析对应的人员id
     *
     * @param vars
     * @param e
     * @return
     */
    private static List<Long> parsePerson(Set<Script> vars, Execution e) {
        // Each compiled variable is evaluated against the execution; a failing one is logged and
        // skipped so the rest still contribute.
        List<Long> ids = new ArrayList<>();
        Object id = null;
        for (Script script : vars) {
            try {
                id = script.eval(e);
                if (id != null) {
                    selectAndAddPersonIds(id, ids);
                }
            } catch (Exception err) {
                logger.warn(String.format("人员变量解析错误，当前人员变量为：%s,解析之后人员为：%s", script.toString(), id), err);
            }

        }
        return ids;
    }

    /**
     * Flattens an evaluated value into ids. A Map contributes its "id" entry unless D.l yields 0,
     * a Collection is walked recursively, and any other value is added as D.l returns it,
     * unchecked. So a list holding {id:5}, {id:0} and an element x adds 5 and D.l(x).
     */
    private static void selectAndAddPersonIds(Object id, List<Long> ids) {

        if (id instanceof Map) {
            Map map = (Map) id;
            long tmp = D.l(map.get("id"));
            if (tmp != 0) ids.add(tmp);
        } else if (id instanceof Collection) {
            Collection tmp = (Collection) id;
            for (Object o : tmp) {
                selectAndAddPersonIds(o, ids);
            }
        } else {
            ids.add(D.l(id));
        }
    }


    /**
     * 解析之后的消息信息(变量)
     *
     */
    public static class CompiledMessageInfo {
        /**
         * Holds state prepared once per setting, so buildMessageAndSend only evaluates prepared
         * scripts and formats.
         */
        private MessageInfo messageInfo;
        /**
         * Compiled from recipientvar_erp and recipientvar_noterp respectively.
         */
        private Set<Script> innerRecipientVariableFormats;
        private Set<Script> outerRecipientVariableFormats;
        private Format titleFormat;
        private Format contentFormat;

        private static String getDefaultContent() {
            return ResManager.loadKDString("#{$process.flow.name}（#{$process.flow.number}）：状态 : #{$process.state}，由#{$process.creator.name} 在 #{$process.created_time} 发起。",
                    "SfMessageUtil_0", "isc-iscb-platform-core", new Object[0]);
        }

        private static String getDefaultTitle() {
            return ResManager.loadKDString("服务流程“#{$process.flow.name}”通知", "SfMessageUtil_1", "isc-iscb-platform-core", new Object[0]);
        }

        /**
         * An empty title or content falls back to the localized defaults, which reference the flow
         * name, flow number, state, creator and creation time of the process.
         */
        public CompiledMessageInfo(MessageInfo messageInfo, Map<String, Object> ctx) {
            this.messageInfo = messageInfo;
            //转换具体人员信息
            innerRecipientVariableFormats = compilePersons(this.messageInfo.recipientvar_erp, ctx);
            outerRecipientVariableFormats = compilePersons(this.messageInfo.recipientvar_noterp, ctx);
            //转换表达式信息
            this.titleFormat = Format.parse(StringUtils.isEmpty(messageInfo.title) ? getDefaultTitle() : messageInfo.title, ctx);
            this.contentFormat = Format.parse(StringUtils.isEmpty(messageInfo.content) ? getDefaultContent() : messageInfo.content, ctx);

        }

        /**
         * The recipient sets are never null, because MessageInfo always builds them with getVars;
         * an empty set gives an empty script set.
         */
        private Set<Script> compilePersons(Set<String> recipientVars, Map<String, Object> ctx) {
            Set<Script> scripts = new HashSet<>(recipientVars.size());
            for (String person : recipientVars) {
                Script personFormat = Script.compile(person, ctx);
                scripts.add(personFormat);
            }
            return scripts;
        }


        /**
         * Title and content are rendered against the execution, and the content gets a localized
         * hint naming the instance's runtime "number" property. Recipients and the link come from
         * the same execution.
         */
        public void buildMessageAndSend(Execution e) {
            MessageType.Message message = new MessageType.Message();
            message.setFinalMsgTitle(titleFormat.translate(e));
            message.setFinalMsgContent(contentFormat.translate(e)
                    + "\r\n" + String.format(ResManager.loadKDString("请前往菜单“集成管理-服务编排-流程实例“查看编码是%s的流程实例进行分析处理。",
                    "SfMessageUtil_2", "isc-iscb-platform-core", new Object[0]), e.getRuntime().getProperties().get("number")));
            message.setNoticeMethod(messageInfo.channel);
            message.setRecipients(SfMessageUtil.getMessagePerson(this, e));
            message.setContentUrl(getQuickUrl(e.getRuntime().getId()));
            // The target_system string must name a MessageType constant, which then delivers the
            // message over the configured channel.
            MessageType.valueOf(messageInfo.target_system)
                    .send(message);
        }

        /**
         * Example: id 99 gives the domain URL followed by
         * ?formId=isc_sf_proc_inst&pkId=99&openStyle=modal.
         */
        private String getQuickUrl(String id) {
            StringBuilder url = new StringBuilder();
            url.append(UrlService.getDomainContextUrl())
                    .append("?formId=").append("isc_sf_proc_inst")
                    .append("&pkId=").append(id)
                    .append("&openStyle=modal");
            return url.toString();
        }
    }

    /**
     * 事件触发之后需要发送消息实体信息
     */
    public static class MessageInfo {
        /**
         * Names the MessageType constant used for delivery.
         */
        private String target_system;
        /**
         * 消息发送通道
         */
        private String channel;
        /**
         * 内部用户
         */
        private Set<Long> recipient;
        /**
         * 外部人员，人员电话，用；分割
         */
        private Set<Long> recipient_noterp;
        /**
         * Raw recipient variable expressions, one per ";"-separated item, compiled later by
         * CompiledMessageInfo.
         */
        private Set<String> recipientvar_erp;
        private Set<String> recipientvar_noterp;


        private String title;
        private String content;

        MessageInfo(DynamicObject msg) {
            this(msg.getString("target_system"),
                    msg.getString("notice_method"),
                    msg.getString("recipient"),
                    msg.getString("recipient_noterp"),
                    msg.getString("recipientvar_erp"),
                    msg.getString("recipientvar_noterp"),
                    msg.getString("title"),
                    msg.getString("content"));
        }

        /**
         * Parses the raw record strings once; title and content stay raw until they are compiled.
         */
        MessageInfo(String target_system, String channel, String recipient, String recipient_noterp, String recipientvar_erp, String recipientvar_noterp, String title, String content) {
            this.target_system = target_system;
            this.channel = channel;
            this.recipient = spiltUserIds(recipient);
            this.recipient_noterp = splitUserPhone(recipient_noterp);
            this.recipientvar_erp = getVars(recipientvar_erp);
            this.recipientvar_noterp = getVars(recipientvar_noterp);
            this.title = title;
            this.content = content;

        }

        /**
         * Each comma-separated entry contributes the number between its first "(" and first ")",
         * so "x(101),y(102)" gives {101, 102}.
         */
        private Set<Long> spiltUserIds(String recipient) {
            Set<Long> ids = new HashSet<>();
            if (StringUtils.isEmpty(recipient)) return ids;
            String[] users = recipient.split(",");
            if (users.length > 0) {
                for (String user : users) {
                    ids.add(Long.valueOf(user.substring(user.indexOf('(') + 1, user.indexOf(')'))));
                }
            }
            return ids;
        }

        /**
         * Entries are "label,value" pairs split by ";", and the second item of each goes through
         * D.l into the set; "a,100;b,200" gives the results for 100 and 200.
         */
        private Set<Long> splitUserPhone(String recipient_noterp) {
            Set<Long> phones = new HashSet<>();
            if (StringUtils.isEmpty(recipient_noterp)) return phones;
            String[] userPhones = recipient_noterp.split(";");
            if (userPhones.length > 0) {
                Arrays.asList(userPhones)
                        .forEach(person -> phones.add(D.l(person.split(",")[1])));
            }
            return phones;
        }

        /**
         * Items are neither trimmed nor filtered for blanks: "x;;y" keeps an empty string, and
         * duplicates collapse in the set.
         */
        private Set<String> getVars(String varStr) {
            if (StringUtils.isEmpty(varStr)) return new HashSet<>();
            String[] vars = varStr.split(";");
            return new HashSet<>(Arrays.asList(vars));
        }

    }

    /**
     * 服务流程可以获取到属性
     */
    public enum SfProperty {
        /**
         * Each constant pairs an expression path usable in templates, written as #{path}, with a
         * localized label for it.
         */
        number("$process.flow.number", new MultiLangEnumBridge("编码", "SfMessageUtil_3", "isc-iscb-platform-core")),
        name("$process.flow.name", new MultiLangEnumBridge("名称", "SfMessageUtil_4", "isc-iscb-platform-core")),
        state("$process.state", new MultiLangEnumBridge("执行状态", "SfMessageUtil_5", "isc-iscb-platform-core")),
        version("$process.flow.version", new MultiLangEnumBridge("版本号", "SfMessageUtil_6", "isc-iscb-platform-core")),
        creator("$process.creator.name", new MultiLangEnumBridge("发起人", "SfMessageUtil_7", "isc-iscb-platform-core")),
        modifier("$process.modifier.name", new MultiLangEnumBridge("修改人", "SfMessageUtil_8", "isc-iscb-platform-core")),
        created_time("$process.created_time", new MultiLangEnumBridge("创建时间", "SfMessageUtil_9", "isc-iscb-platform-core"));

        private final String pro;
        private final MultiLangEnumBridge desc;

        SfProperty(String pro, MultiLangEnumBridge desc) {
            this.pro = pro;
            this.desc = desc;
        }

        /**
         * Loads the localized label on each call.
         */
        public String getDesc() {
            return desc.loadKDString();
        }

        public String getPro() {
            return pro;
        }
    }


    /**
     * parseEvent matches these constant names as text inside the execute field, so each name must
     * match how that field is written.
     */
    public enum MessageProcessState {

        Failed(Event.ON_SUSPENED, new MultiLangEnumBridge("已失败", "SfMessageUtil_10", "isc-iscb-platform-core")),
        Complete(Event.ON_COMPLETED, new MultiLangEnumBridge("已结束", "SfMessageUtil_11", "isc-iscb-platform-core")),
        Terminated(Event.ON_TERMINATED, new MultiLangEnumBridge("已撤销", "SfMessageUtil_12", "isc-iscb-platform-core"));

        private Event event;
        private MultiLangEnumBridge desc;

        MessageProcessState(Event event, MultiLangEnumBridge desc) {
            this.event = event;
            this.desc = desc;
        }

        /**
         * Returns the localized label of the state tied to the event. Any event other than the
         * three listed gets null.
         */
        public static String getStateByEvent(Event event) {
            for (MessageProcessState state : values()) {
                if (state.event == event) {
                    return state.desc.loadKDString();
                }
            }
            return null;
        }
    }
}
