/*
 * Starts service flow instances from a released flow definition whose starter is an event starter,
 * passing the caller's data in as that starter's variable. generate resolves the released flow and
 * reads the starter's variable name and array flag. A Map then starts one instance. A List goes to
 * handleDataList, which starts one instance for the whole list or one per element. Every start
 * goes through startServiceFlow, which wraps the data in a single-entry parameter map for the
 * engine.
 */
package kd.isc.iscb.platform.core.sf.trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;

public class ServiceFlowGenerator {

    /**
     * Convenience overload that passes an empty, immutable extension map, so callers without
     * extension info need not build one.
     */
    public static Object generate(long flowDefId, Object data) {
        return generate(flowDefId, data, Collections.<String, Object>emptyMap());
    }

    public static Object generate(long flowDefId, Object data, Map<String, Object> extendInfos) {
        long releasedFlowId = ServiceFlowParser.findReleasedFlowId(flowDefId);
        // A released id of 0 is treated as "no released version", and the exception message
        // carries the definition id that was asked for.
        if (releasedFlowId == 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("根据流程定义id%s找不到已发布的流程定义", "ServiceFlowGenerator_3", "isc-iscb-platform-core", new Object[0]), flowDefId));
        }
        Flow flow = ServiceFlowParser.getFlow(releasedFlowId);
        // The cast expects the flow's starter to be an event starter; a flow with any other
        // starter type fails here with a ClassCastException.
        EventStarterParser.EventStarter eventStarter = (EventStarterParser.EventStarter) ServiceFlowParser.getStarter(flow);

        String varName = eventStarter.getVarName();

        //可能是单个数据或多个数据
        if (data instanceof Map) {
            return startServiceFlow(releasedFlowId, varName, data, extendInfos);
        } else if (data instanceof List) {
            return handleDataList(releasedFlowId, eventStarter, varName, data, extendInfos);
        } else {
            // Anything other than a Map or a List, including null, is rejected, and the offending
            // value is formatted into the message.
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据格式不符合要求。data = %s", "ServiceFlowGenerator_4", "isc-iscb-platform-core", new Object[0]), data));
        }
    }

    private static Object handleDataList(long releasedFlowId, EventStarterParser.EventStarter eventStarter, String varName, Object data, Map<String, Object> extendInfos) {
        // If the starter variable is declared as an array, the whole list becomes one flow's
        // input. Otherwise a list of 3 maps starts 3 flows, and the result is a list of their 3
        // return values in input order.
        boolean isList = eventStarter.isVarArray();
        if (isList) {
            //传递数组者，不进行遍历
            return startServiceFlow(releasedFlowId, varName, data, extendInfos);
        }
        //不是数组类型，那么遍历
        List list = (List) data;
        List<Object> flows = new ArrayList<>(list.size());
        for (Object o : list) {
            Object id = startServiceFlow(releasedFlowId, varName, o, extendInfos);
            flows.add(id);
        }
        return flows;
    }

    private static Object startServiceFlow(long releasedFlowId, String varName, Object data, Map<String, Object> extendInfos) {
        Map<String, Object> flowParam = new HashMap<>();
        flowParam.put(varName, data);
        // The engine gets no positional arguments; the data reaches the flow only under the
        // starter's variable name, and extendInfos is passed through unchanged.
        return ServiceFlowEngine.createAndStart(releasedFlowId, new Object[0], flowParam, extendInfos);
    }

}
