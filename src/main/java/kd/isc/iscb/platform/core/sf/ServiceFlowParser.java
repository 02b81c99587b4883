/*
 * Turns a service-flow definition map into a runnable Flow through a FlowBuilder, and offers
 * static readers for the values it stores on the flow. The parse steps run in a fixed order: flow
 * attributes, then variables and resources, then diagram nodes and links, then the digest,
 * listeners and checks, and finally end() returns the Flow. Per-flow data such as resources,
 * starter, triggers, log level and log limit is kept as builder attributes under string keys, and
 * the public getters read it back from the finished Flow. Released flows are loaded through
 * CacheableObjectManager, where the static block registers a ServiceFlowFactory when the class
 * loads.
 */
package kd.isc.iscb.platform.core.sf;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.HubEventBindingCache;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.sf.parser.DataTypeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeCategory;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionCategory;
import kd.isc.iscb.platform.core.sf.parser.TransitionParser;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.runtime.CheckCancelSignalOnReady;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.SetRetryOnFailed;
import kd.isc.iscb.platform.core.sf.runtime.StateSyncOnSuccess;
import kd.isc.iscb.platform.core.sf.runtime.l.IscHubEventListener;
import kd.isc.iscb.platform.core.sf.runtime.l.ParentFlowCallListenerOnComplete;
import kd.isc.iscb.platform.core.sf.runtime.l.ParentFlowCallListenerOnTerminated;
import kd.isc.iscb.platform.core.sf.runtime.l.ServiceFlowNotificationListener;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.SfMessageUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.flow.core.BlockBuilder;
import kd.isc.iscb.util.flow.core.Builder;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FC;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.TransitionBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.accessor.TestedBeforeNameAccessor;
import kd.isc.iscb.util.script.core.Identifier;
import kd.isc.iscb.util.script.core.Storer;

public class ServiceFlowParser implements Const {

    /**
     * Each of these listener and command instances is created once and attached to every node of
     * every flow parsed here.
     */
    private static final ActivitySync ACTIVITY_SYNCHRONIZER = new ActivitySync();
    private static final StateSyncOnSuccess STATE_SYNCHRONIZER = new StateSyncOnSuccess();
    private static final SetRetryOnFailed SET_RETRY = new SetRetryOnFailed();
    private static final CheckCancelSignalOnReady CHECK_CANCEL_SIGNAL = new CheckCancelSignalOnReady();
    /**
     * Attribute keys for the single starter and for the set of triggers registered while nodes are
     * parsed.
     */
    private static final String FLOW_STARTER = "FLOW_STARTER";
    private static final String FLOW_TRIGGERS = "FLOW_TRIGGERS";

    /**
     * The cache key is the id of a released row, such as one returned by findReleasedFlowId, not
     * the design-time flow id.
     */
    public static Flow getFlow(long releasedFlowId) {
        return CacheableObjectManager.get(Flow.class, releasedFlowId);
    }

    /**
     * Picks the newest release of a flow: latest create time first, with the higher version
     * breaking ties. The connection is closed in the finally block even when the query throws.
     */
    public static long findReleasedFlowId(long flowId) {
        String sql = "SELECT top 1 fid FROM t_isc_service_flow_r WHERE fflow_id=? ORDER BY fcreatetime DESC, fversion DESC";
        Connection cn = TX.getConnection("ISCB", true);
        try {
            Object value = DbUtil.executeScalar(cn, sql, Collections.singletonList(flowId), Collections.singletonList(Types.BIGINT));
            return D.l(value);
        } finally {
            DbUtil.close(cn);
        }
    }

    public static Flow parse(Map<String, Object> define) {
        String id = (String) define.get("id");
        String title = (String) define.get("title");
        int version = D.i(define.get("version"));
        boolean isSubFlow = D.x(define.get("is_sub_flow"));
        // The sub-flow flag decides later whether verifyInitMode checks for a starter at all.
        FlowBuilder flow = FC.getFactory().newInstance(id, title, version, "ISC", isSubFlow);

        flow.setLogger(RUNTIME_LOG);
        flow.setAttribute("flow_id", define.get("flow_id"));
        flow.setAttribute("disable_trace", D.x(define.get("disable_trace")));
        flow.setAttribute("flow_number", define.get("name"));
        flow.setAttribute("job_mutex_id", define.get("job_mutex_id"));

        // Each of these stores a defaulted or clamped value, so runtime readers never see the raw
        // definition value.
        setLogLevel(define, flow);
        setAutoSaveTime(define, flow);
        setMaxLogRecordCount(define, flow);

        // Variables and resources come first because getScriptContext, used for the digest and for
        // expression parsing, reads both of them from the builder.
        parseVariables(flow, (List<Map<String, Object>>) define.get("variables"));
        parseResources(flow, (List<Map<String, Object>>) define.get("resources"));
        // Nodes are parsed before links, so each link's source and target ids already belong to
        // the builder when flow.transition is called.
        parseNodes(flow, (Map<String, Object>) define.get("diagram"));
        parseTrans(flow, (Map<String, Object>) define.get("diagram"));
        // The digest template is parsed against the script context, so it must follow
        // parseVariables and parseResources.
        setProcessDigest(define, flow);
        setProcessNotificationListeners(flow);
        setEventListeners(flow);
        setFlowListeners(flow);
        // Verification runs last because it needs the starter recorded through setStarter during
        // node parsing and the incoming links added by parseTrans.
        verifyFlow(flow, define);
        return flow.end();
    }

    public static long getMutex(Flow flow) {
         return D.l(flow.getAttribute("job_mutex_id"));
    }

    private static void setFlowListeners(FlowBuilder flow) {
        // A flow that completes and one that is terminated both get a listener reacting on behalf
        // of a calling parent flow.
        flow.getRootBuilder().listener(Event.ON_COMPLETED, new ParentFlowCallListenerOnComplete());
        flow.getRootBuilder().listener(Event.ON_TERMINATED, new ParentFlowCallListenerOnTerminated());
    }

    private static void setAutoSaveTime(Map<String, Object> define, FlowBuilder flow) {
        // The value is clamped to at least 5. For example, a configured 3 becomes 5 and 30 stays
        // 30.
        flow.setAttribute("auto_save_time", Math.max(D.i(define.get("auto_save_time")), 5));
    }

    private static void setMaxLogRecordCount(Map<String, Object> define, FlowBuilder flow) {
        int logRecordCount = D.i(define.get("log_record_count"));

        // A zero or negative count falls back to 500. For example, -1 gives 500 and 200 stays 200.
        flow.setAttribute("log_record_count", logRecordCount > 0 ? logRecordCount : 500);
    }

    private static void setEventListeners(FlowBuilder flow) {
        long flowId = getServiceFlowId(flow);
        Map<String,Event> eventMap = getActionEventMap();
        for (Map.Entry<String, Event> entry: eventMap.entrySet()){
            // The listener is attached only when the hub binding cache holds event requests for
            // this flow and action. If only "fail" is bound, only ON_SUSPENED gets an
            // IscHubEventListener. The check happens once, at parse time.
            if (needListen(flowId, entry.getKey())) {
                flow.getRootBuilder().listener(entry.getValue(), new IscHubEventListener(entry.getKey(), flowId));
            }
         }
    }

    private static Map<String, Event> getActionEventMap() {
        // Maps hub action names to the flow events that signal them.
        Map<String, Event> eventMap = new HashMap<>(8);
        eventMap.put("end", Event.ON_COMPLETED);
        eventMap.put("fail", Event.ON_SUSPENED);
        eventMap.put("cancel", Event.ON_TERMINATED);
        return eventMap;
    }

    private static boolean needListen(long evtSchemaId, String action) {
        List<EventRequest> eventRequests = HubEventBindingCache.find(ResourceType.isc_service_flow.name(), evtSchemaId, action);
        return !(CollectionUtils.isEmpty(eventRequests));
    }

    private static void setProcessNotificationListeners(FlowBuilder flow) {
        long flowId = getServiceFlowId(flow);
        // One notification listener is added per event that has configured messages, and it
        // carries that event's message list.
        Map<Event, List<SfMessageUtil.MessageInfo>> msgMap = SfMessageUtil.getServiceFlowMessage(flowId);
        for(Map.Entry<Event, List<SfMessageUtil.MessageInfo>> entry : msgMap.entrySet()) {
            Listener sfNoticeListener = new ServiceFlowNotificationListener(entry.getKey(), flow, entry.getValue());
            flow.getRootBuilder().listener(entry.getKey(), sfNoticeListener);
        }
    }

    private static void setProcessDigest(Map<String, Object> define, FlowBuilder flow) {
        // With no digest in the definition, the proc_digest attribute is never set.
        String digest = D.s(define.get("proc_digest"));
        if (digest != null) {
            Map<String, Object> ctx = getScriptContext(flow);
            flow.setAttribute("proc_digest", Format.parse(digest, ctx));
        }
    }

    public static boolean isDisableTrace(Flow flow) {
        return D.x(flow.getAttribute("disable_trace"));
    }

    public static Format getProcessDigest(Flow flow) {
        return (Format) flow.getAttribute("proc_digest");
    }

    private static void setLogLevel(Map<String, Object> define, FlowBuilder flow) {
        // A missing level defaults to WARN. Other text is uppercased before Logger.Level.valueOf,
        // so "warn" becomes WARN, and a name that is not a constant makes valueOf throw.
        String s = D.s(define.get("loglevel"));
        if (s == null) {
            s = "WARN";
        } else {
            s = s.toUpperCase();
        }
        flow.setAttribute("loglevel", Logger.Level.valueOf(s));
    }

    public static Logger.Level getLogLevel(Flow flow) {
        return (Logger.Level) flow.getAttribute("loglevel");
    }

    public static long getServiceFlowId(Flow flow) {
        return D.l(flow.getAttribute("flow_id"));
    }

    /**
     * Overload for use during parsing, before end() has produced the Flow.
     */
    public static long getServiceFlowId(FlowBuilder flow) {
        return D.l(flow.getAttribute("flow_id"));
    }

    private static void verifyFlow(FlowBuilder flow, Map<String, Object> define) {
        verifyInitMode(flow, define);
        verifyPriorTrans(flow, (Map<String, Object>) define.get("diagram"));
    }

    /**
     * Every root-level node whose diagram type does not end with "Starter" must be the target of
     * at least one link. Only direct children of the root builder are checked, and each one is
     * looked up by its id in the diagram's nodes map.
     */
    private static void verifyPriorTrans(FlowBuilder flow, Map<String, Object> diagram) {
        Map<?, ?> nodes = (Map<?, ?>) diagram.get("nodes");
        for (NodeBuilder node : flow.getRootBuilder().children()) {
            Map<?, ?> item = (Map<?, ?>) nodes.get(node.getId());
            if (!((String) item.get("type")).endsWith("Starter")) {
                if (!node.hasInComings()) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("节点（%s）不是启动节点，必须添加连接且作为连接的目标节点！", "ServiceFlowParser_15", "isc-iscb-platform-core"), node.getTitle()));
                }
            }
        }
    }

    private static void verifyInitMode(FlowBuilder flow, Map<String, Object> define) {
        // Sub-flows skip the starter check entirely, so they may have no starter node.
        if (flow.isSubFlow()) {
            return;
        }

        FlowStarter starter = getStarter(flow);
        if (starter == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("服务流程（%s）没有启动节点！", "ServiceFlowParser_16", "isc-iscb-platform-core"), flow.getTitle()));
        }
        // The definition's INIT_MODE must equal the enum name of the starter's type exactly.
        String initMode = (String) define.get("INIT_MODE");
        if (!starter.getType().name().equals(initMode)) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("服务流程(%1$s)要求的启动模式是(%2$s)，与启动节点的类型（%3$s）不匹配！", "ServiceFlowParser_17", "isc-iscb-platform-core"), flow.getTitle(), initMode, starter.getType()));
        }
    }

    /**
     * Each link's "type" must name a TransitionCategory constant, otherwise valueOf throws.
     * Categories without a parser are skipped, and no transition is created for them.
     */
    public static void parseTrans(FlowBuilder flow, Map<String, Object> diagram) {
        Collection<Map<String, Object>> links = ((Map<String, Map<String, Object>>) diagram.get("links")).values();
        for (Map<String, Object> item : links) {
            TransitionCategory category = TransitionCategory.valueOf((String) item.get("type"));
            TransitionParser parser = category.getParser();
            if (parser != null) {
                String id = (String) item.get("id");
                String title = (String) item.get("title");
                String sourceId = (String) item.get("source");
                String targetId = (String) item.get("target");
                Transition.Type type = category.getType();
                TransitionBuilder trans = flow.transition(id, title, sourceId, targetId, type);
                parser.parse(trans, item);
            }
        }
    }

    /**
     * Fills any BlockBuilder from a diagram map. The synchronizer is set before the category
     * parser runs; smartMerge, multiChoice and the listeners are applied after it. Node types
     * whose category has no parser produce no node.
     */
    public static void parseNodes(BlockBuilder flow, Map<String, Object> diagram) {
        Collection<Map<String, Object>> nodes = ((Map<String, Map<String, Object>>) diagram.get("nodes")).values();
        for (Map<String, Object> item : nodes) {
            NodeCategory type = NodeCategory.valueOf((String) item.get("type"));
            NodeParser parser = type.getParser();
            if (parser != null) {
                String id = (String) item.get("id");
                String title = (String) item.get("title");
                NodeBuilder node = flow.node(id, title);
                node.setSynchronizer(ACTIVITY_SYNCHRONIZER);

                parser.parse(node, item);

                node.smartMerge();
                node.multiChoice();

                setListeners(item, node);
            }
        }
    }

    private static void setListeners(Map<String, Object> item, NodeBuilder node) {
        // Every node checks for a cancel signal when it becomes ready; the other hooks depend on
        // flags in the node definition.
        node.listener(Event.ON_READY, CHECK_CANCEL_SIGNAL);
        if (D.x(item.get("save_state_on_success"))) {
            node.listener(Event.ON_APP_STARTED, STATE_SYNCHRONIZER);
        }
        // A failure-wait script turns on retry handling: the script is compiled, the optional
        // premise is compiled only when a wait script exists, and SET_RETRY is inserted as a node
        // command.
        String waitForOnFailed = D.s(item.get("wait_for_on_failed"));
        if (waitForOnFailed != null) {
            Script script = Script.compile(waitForOnFailed);
            node.setAttribute("wait_for_on_failed", script);
            String premise = D.s(item.get("wait_for_premise"));
            if (premise != null) {
                node.setAttribute("wait_for_premise", Script.compile(premise));
            }
            node.insertCommand(SET_RETRY);
        }
    }

    @SuppressWarnings("unchecked")
    private static void parseResources(FlowBuilder flow, List<Map<String, Object>> list) {
        // Each resource is stored twice, under its name and under its id as text. For example, id
        // 1001 named "crm" gives the keys "crm" and "1001". If a name equals another resource's id
        // text, the later put overwrites the earlier entry.
        Map<String, Resource> resources = new LinkedHashMap<String, Resource>(list.size());
        for (Map<String, Object> item : list) {
            long id = D.l(item.get("id"));
            String name = (String) item.get("name");
            String title = (String) item.get("title");
            ResourceCategory category = ResourceCategory.valueOf((String) item.get("category"));
            Resource res = category.create(id, name, title);
            resources.put(name, res);
            resources.put(String.valueOf(id), res);
        }
        // The map is stored read-only, so later code can look resources up but cannot add to them.
        flow.setAttribute("resources", Collections.unmodifiableMap(resources));
    }

    private static FlowStarter getStarter(FlowBuilder flow) {
        return (FlowStarter) flow.getAttribute(FLOW_STARTER);
    }

    public static FlowStarter getStarter(Flow flow) {
        return (FlowStarter) flow.getAttribute(FLOW_STARTER);
    }

    public static void setStarter(FlowBuilder flow, FlowStarter starter) {
        // Only the first starter is accepted, and it is also registered as a trigger. A second
        // starter makes parsing fail.
        if (flow.getAttribute(FLOW_STARTER) == null) {
            flow.setAttribute(FLOW_STARTER, starter);
            registerFlowTrigger(flow, starter);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("流程（%s）中存在多个启动节点！", "ServiceFlowParser_18", "isc-iscb-platform-core"), flow.getTitle()));
        }
    }

    public static Set<FlowTrigger> getFlowTriggers(Flow flow) {
        // Returns an empty set when no trigger was registered, and a read-only view otherwise.
        Set<FlowTrigger> triggers = (Set<FlowTrigger>) flow.getAttribute(FLOW_TRIGGERS);
        if (triggers == null) {
            return Collections.emptySet();
        }

        return Collections.unmodifiableSet(triggers);
    }

    public static void registerFlowTrigger(FlowBuilder flow, FlowTrigger trigger) {
        // The set is created on the first registration. Because it is a HashSet, triggers that are
        // equal are kept once.
        Set<FlowTrigger> triggers = (Set<FlowTrigger>) flow.getAttribute(FLOW_TRIGGERS);
        if (triggers == null) {
            triggers = new HashSet<FlowTrigger>(16);
            flow.setAttribute(FLOW_TRIGGERS, triggers);
        }
        triggers.add(trigger);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Resource> getResources(FlowBuilder flow) {
        return (Map<String, Resource>) flow.getAttribute("resources");
    }

    /**
     * Looks a resource up by name or by id text. When nothing matches, the message depends on
     * whether the key looks like a number (Hex.isNumber), naming either a missing ID or a missing
     * alias.
     */
    public static Resource getResource(FlowBuilder flow, String name, String nodeTitle) {
        Map<String, Resource> map = getResources(flow);
        Resource res = map.get(name);
        if (res != null) {
            return res;
        }

        if (Hex.isNumber(name)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("ID为［%1$s］的资源不存在，请检查［%2$s］节点的设置，是否流程属性更改了资源但此节点未相应调整！", "ServiceFlowParser_19", "isc-iscb-platform-core"), name, nodeTitle));
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("别名为［%1$s］的资源不存在，请检查［%2$s］节点的设置，是否流程属性更改了资源但此节点未相应调整！", "ServiceFlowParser_20", "isc-iscb-platform-core"), name, nodeTitle));
    }

    public static Map<String, Object> getScriptContext(Builder element) {
        FlowBuilder flow = element.getFlowBuilder();
        return getScriptContext(flow);
    }

    /**
     * Resources are copied first and variables second, so a variable with the same key as a
     * resource replaces it in the context. A fresh map is built on every call.
     */
    public static Map<String, Object> getScriptContext(FlowBuilder flow) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.putAll(getResources(flow));
        ctx.putAll(flow.getVariables());
        return ctx;
    }

    /**
     * Compiles the expression against resources and variables and wraps the script as a getter.
     */
    public static ExprGetter parseExprGetter(FlowBuilder flow, String expr) {
        Map<String, Object> ctx = getScriptContext(flow);
        Script script = Script.compile(expr, ctx);
        return new ExprGetter(script);
    }

    public static ExprSetter parseExprSetter(FlowBuilder flow, String expr) {
        Map<String, Object> ctx = getScriptContext(flow);
        // The "." entry binds ACCESSOR only in the context used for setters; getter compilation
        // never sees it.
        ctx.put(".", ACCESSOR);
        Storer storer = Script.compile(expr, ctx).asSetter();
        return new ExprSetter(storer);
    }
    private final static Identifier ACCESSOR = new TestedBeforeNameAccessor();

    private static void parseVariables(FlowBuilder flow, List<Map<String, Object>> list) {
        for (Map<String, Object> item : list) {
            String name = addVariable(flow, item);

            setInputAndOutput(flow, item, name);
        }
    }

    /**
     * Keeps the raw definition map on the variable under "define", which getDefine returns later.
     */
    private static String addVariable(FlowBuilder flow, Map<String, Object> item) {
        String id = (String) item.get("id");
        String name = D.s(item.get("name"));
        String title = (String) item.get("title");
        boolean isArray = D.x(item.get("is_array"));
        DataType dataType = getDataType(item, isArray);
        Object defaultValue = getDefaultValue(item);

        VariableBuilder variable = flow.variable(id, name, title, dataType);
        variable.setAttribute("define", item);
        variable.setInitValue(defaultValue);
        return name;
    }

    public static Map<String, Object> getDefine(VariableBuilder variable) {
        return (Map<String, Object>) variable.getAttribute("define");
    }

    private static DataType getDataType(Map<String, Object> item, boolean isArray) {
        String type = (String) item.get("type");
        String category = (String) item.get("category");
        // "category" must name a DataTypeCategory constant. With is_array set, the result is a
        // list of that type.
        DataType dataType = DataTypeCategory.valueOf(category).getDataType(type);
        if (isArray) {
            return DataTypes.listType(dataType);
        }
        return dataType;
    }

    /**
     * Text wrapped in brackets is parsed as JSON, and any other non-null text is split on commas.
     * For example, "[1,2]" gives the parsed JSON value, "a,b" gives {"a","b"}, and "x" gives
     * {"x"}.
     */
    private static Object getDefaultValue(Map<String, Object> item) {
        Object defaultValue = D.s(item.get("default_value"));
        if (defaultValue != null) {
            String s = (String) defaultValue;
            if (s.startsWith("[") && s.endsWith("]")) {
                defaultValue = Json.toObject(s);
            } else {
                defaultValue = s.split(",");
            }
        }
        return defaultValue;
    }

    private static void setInputAndOutput(FlowBuilder flow, Map<String, Object> item, String name) {
        // A variable may be both an input and an output.
        if (D.x(item.get("is_input"))) {
            flow.addInput(name);
        }
        if (D.x(item.get("is_output"))) {
            flow.addOutput(name);
        }
    }

    /**
     * Writes runtime messages to the process instance log. A message is kept only when the
     * runtime's level priority is at most the message's level and needRecordLog allows it. Because
     * && short-circuits, the log counter rises only for messages that pass the level check. The
     * runtime id is parsed as a long process instance id.
     */
    private final static Logger RUNTIME_LOG = new Logger() {

        public void error(Execution e, Throwable t) {
            if (e.getRuntime().getLoggerLevel().getPriority() <= Logger.Level.ERROR.getPriority() && needRecordLog(e)) {
                long procInstId = Long.parseLong(e.getRuntime().getId());
                ProcessRuntime.saveErrorLog(procInstId, t, e.getDefine().getTitle());
            }
        }

        public void warn(Execution e, Throwable t) {
            if (e.getRuntime().getLoggerLevel().getPriority() <= Logger.Level.WARN.getPriority() && needRecordLog(e)) {
                long procInstId = Long.parseLong(e.getRuntime().getId());
                ProcessRuntime.saveWarnLog(procInstId, t, e.getDefine().getTitle());
            }
        }

        public void info(Execution e, String text) {
            if (e.getRuntime().getLoggerLevel().getPriority() <= Logger.Level.INFO.getPriority() && needRecordLog(e)) {
                long procInstId = Long.parseLong(e.getRuntime().getId());
                ProcessRuntime.saveInfoLog(procInstId, e.getDefine().getTitle() + ":" + text);
            }
        }

        // Counts recorded messages per runtime against log_record_count. With a max of 500, calls
        // 1 to 500 return true, call 501 writes one notice that further logs are dropped and
        // returns false, and later calls return false silently.
        private boolean needRecordLog(Execution e) {
            int max = D.i(e.getRuntime().getFlow().getAttribute("log_record_count"));
            int i = ProcessRuntime.increaseLogCountAndGet(e.getRuntime());
            if (i <= max) {
                return true;
            }
            if (i == max + 1) {
                long procInstId = Long.parseLong(e.getRuntime().getId());
                ProcessRuntime.saveInfoLog(procInstId, String.format(ResManager.loadKDString("%1$s:失败数量已超过最大限制（%2$s条），本次执行将不记录后续日志。", "ServiceFlowParser_21", "isc-iscb-platform-core"), e.getDefine().getTitle(), max));
                return false;
            }
            return false;
        }
    };

    static {
        // Registers the flow factory used by getFlow and initialises the script functions. A
        // failure is logged and rethrown, so the class fails to load.
        try {
            CacheableObjectManager.registerFactory(new ServiceFlowFactory());
            Functions.init();
        } catch (Throwable e) {
            Log logger = LogFactory.getLog(ServiceFlowParser.class);
            logger.error("ServiceFlowParser_init_failed.", e);
            throw e;
        }
    }
}
