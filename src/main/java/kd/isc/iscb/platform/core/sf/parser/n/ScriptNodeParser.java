/*
 * Configures script nodes. When the node has script text, parse takes the node's script context
 * from ServiceFlowParser, registers a fixed set of function objects in it, each under the name its
 * own name() returns, plus an ORM toolkit under "ORM", and attaches a ScriptProxyApplication built
 * from the text and that context. The function objects are static, so one instance of each is
 * shared by every node this class parses, while a new ORMToolKit is created per node. A node
 * without script text gets no application from this parser.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.StartEventDataCopy;
import kd.isc.iscb.platform.core.connector.self.StartEventServiceFlow;
import kd.isc.iscb.platform.core.connector.self.serviceEvent.BusinessEventInvoke;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.fn.openapi.InvokeOpenApi;
import kd.isc.iscb.platform.core.fn.openapi.OpenAPIToolKit;
import kd.isc.iscb.platform.core.fn.openapi.QueryOpenApi;
import kd.isc.iscb.platform.core.fn.orm.ORMToolKit;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.func.BatchInvokeAction;
import kd.isc.iscb.platform.core.sf.func.GetConnection;
import kd.isc.iscb.platform.core.sf.func.InvokeAction;
import kd.isc.iscb.platform.core.sf.func.InvokeActionWithParams;
import kd.isc.iscb.platform.core.sf.func.InvokeEasBotp;
import kd.isc.iscb.platform.core.sf.func.InvokeHandlerClass;
import kd.isc.iscb.platform.core.sf.func.InvokeService;
import kd.isc.iscb.platform.core.sf.func.NotifyDataCopyEventHandler;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.ScriptProxyApplication;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;

public class ScriptNodeParser implements NodeParser {
    /**
     * Each constant below is created once when the class loads and is reused by all nodes and
     * flows parsed afterwards.
     */
    private static final InvokeAPI INVOKE_API = new InvokeAPI();
    /**
     * ExecuteUpdate is built with its flag set to false; the other function objects use
     * no-argument constructors.
     */
    private static final ExecuteUpdate EXECUTE_UPDATE = new ExecuteUpdate(false);
    private static final ExecuteBatch EXECUTE_BATCH = new ExecuteBatch();
    private static final NotifyDataCopyEventHandler NOTIFY_DATACOPYEVENT_HANDLER = new NotifyDataCopyEventHandler();
    private static final MicroServiceInvoker MICRO_SERVICE_INVOKER = new MicroServiceInvoker();
    private static final MicroServiceInvoker2 MICRO_SERVICE_INVOKER2 = new MicroServiceInvoker2();
    private static final InvokeAction INVOKE_ACTION= new InvokeAction();
    private static final InvokeActionWithParams INVOKE_ACTION_2= new InvokeActionWithParams();
    private static final InvokeService INVOKE_SERVICE = new InvokeService();
    private static final GetConnection GET_CONNECTION = new GetConnection();
    private static final InvokeHandlerClass INVOKE_HANDLERCLASS = new InvokeHandlerClass();
    private static final FlatObjectToMapOrList FLATOBJECTTOMAPORLIST = new FlatObjectToMapOrList();
    private static final BotpServiceInvoker BOTP_SERVICE_INVOKER = new BotpServiceInvoker();
    private static final InvokeEasBotp INVOKE_EAS_BOTP = new InvokeEasBotp();
    private static final BatchInvokeAction BATCH_INVOKE_ACTION = new BatchInvokeAction();
    private static final BusinessEventInvoke BUSINESS_EVENT_INVOKE = new BusinessEventInvoke();
    private static final InvokeOpenApi CALL_OPEN_API_SDK_SERVICE = new InvokeOpenApi();
    private static final QueryOpenApi QUERY_OPEN_API_SDK_SERVICE = new QueryOpenApi();
    private static final OpenAPIToolKit OPEN_API = new OpenAPIToolKit();
    private static final ExecuteCall EXECUTE_CALL = new ExecuteCall();
    private static final StartEventServiceFlow START_EVENT_SERVICE_FLOW = new StartEventServiceFlow();
    private static final StartEventDataCopy START_EVENT_DATA_COPY = new StartEventDataCopy();
    private static final BizQueryFunction BIZ_QUERY = new BizQueryFunction();

    public void parse(NodeBuilder nodeBuilder, Map<String, Object> setting) {
        // D.s yields null when the setting is absent, in which case nothing is attached to the
        // node.
        String text = D.s(setting.get("script"));
        if (text != null) {
            // Entries are added to the map returned here, so each key is what the script uses to
            // reach the function; if two objects ever report the same name(), the later put
            // replaces the earlier one.
            Map<String, Object> ctx = ServiceFlowParser.getScriptContext(nodeBuilder);
            ctx.put(INVOKE_API.name(), INVOKE_API);
            ctx.put(EXECUTE_UPDATE.name(), EXECUTE_UPDATE);
            ctx.put(EXECUTE_BATCH.name(), EXECUTE_BATCH);
            ctx.put(MICRO_SERVICE_INVOKER.name(), MICRO_SERVICE_INVOKER);
            ctx.put(MICRO_SERVICE_INVOKER2.name(), MICRO_SERVICE_INVOKER2);
            ctx.put(NOTIFY_DATACOPYEVENT_HANDLER.name(), NOTIFY_DATACOPYEVENT_HANDLER);
            ctx.put(INVOKE_ACTION.name(), INVOKE_ACTION);
            ctx.put(INVOKE_ACTION_2.name(), INVOKE_ACTION_2);
            ctx.put(INVOKE_SERVICE.name(), INVOKE_SERVICE);
            ctx.put(INVOKE_HANDLERCLASS.name(), INVOKE_HANDLERCLASS);
            ctx.put(FLATOBJECTTOMAPORLIST.name(), FLATOBJECTTOMAPORLIST);
            ctx.put(BOTP_SERVICE_INVOKER.name(),BOTP_SERVICE_INVOKER);
            ctx.put(INVOKE_EAS_BOTP.name(),INVOKE_EAS_BOTP);
            ctx.put(GET_CONNECTION.name(), GET_CONNECTION);
            ctx.put(BATCH_INVOKE_ACTION.name(), BATCH_INVOKE_ACTION);
            ctx.put(BUSINESS_EVENT_INVOKE.name(), BUSINESS_EVENT_INVOKE);
            ctx.put(CALL_OPEN_API_SDK_SERVICE.name(), CALL_OPEN_API_SDK_SERVICE);
            ctx.put(QUERY_OPEN_API_SDK_SERVICE.name(), QUERY_OPEN_API_SDK_SERVICE);
            ctx.put(OPEN_API.name(), OPEN_API);
            ctx.put(EXECUTE_CALL.name(), EXECUTE_CALL);
            ctx.put(START_EVENT_SERVICE_FLOW.name(), START_EVENT_SERVICE_FLOW);
            ctx.put(START_EVENT_DATA_COPY.name(), START_EVENT_DATA_COPY);
            // The ORM toolkit is the only entry registered under a literal key and the only one
            // created fresh on each call.
            ctx.put("ORM", new ORMToolKit());
            ctx.put(BIZ_QUERY.name(), BIZ_QUERY);
            
            // The script text and the filled context go together into the application, which the
            // node then runs as its business step.
            nodeBuilder.biz(new ScriptProxyApplication(text, ctx));
        }
    }
}
