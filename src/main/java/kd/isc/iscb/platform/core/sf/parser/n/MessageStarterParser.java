/*
 * Turns a message-start node's settings into the flow's starter. parse checks the two required
 * settings, resolves the subscriber resource and the target variable through ServiceFlowParser and
 * the flow builder, then registers a MessageStarter on the flow builder. When enabled, that
 * starter writes the subscriber's primary key onto the stored service-flow record and clears the
 * ServiceFlowRouter cache. Disabling only clears that cache.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.platform.core.dc.mq.ServiceFlowRouter;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

public class MessageStarterParser implements NodeParser, Const {
    public void parse(NodeBuilder nodeBuilder, Map<String, Object> datas) {
        // Validation runs before any lookup, so a node missing both settings reports both in one
        // exception rather than failing on the first resolve.
        validateData(datas);
        FlowBuilder flowBuilder = nodeBuilder.getFlowBuilder();
        // The flow id comes from an attribute on the flow builder, not from the node settings.
        long flow_id = D.l(nodeBuilder.getFlowBuilder().getAttribute("flow_id"));
        String mq_subscriber = D.s(datas.get("mq_subscriber"));
        Resource mqSubscriber = ServiceFlowParser.getResource(flowBuilder, mq_subscriber, nodeBuilder.getTitle());
        String varName = D.s(datas.get("variables_value"));
        VariableBuilder variableBuilder = nodeBuilder.getFlowBuilder().getVariable(varName);
        // The variable must already be declared on the flow; otherwise the error names both the
        // node title and the missing variable.
        if (variableBuilder == null) {
            throw new IscBizException(
                String.format(ResManager.loadKDString("消息启动节点[%1$s]中的赋值变量[%2$s]不存在",
                    "MessageStarterParser_7", "isc-iscb-platform-core"), nodeBuilder.getTitle(), varName));
        }
        // The starter keeps the subscriber's primary key rather than its name, and copies whether
        // the target variable is an array so the value can be assigned in the right shape.
        MessageStarter starter = new MessageStarter(flow_id,
            D.l(mqSubscriber.getDynamicObject().getPkValue()),
            varName,
            variableBuilder.isArray());
        ServiceFlowParser.setStarter(nodeBuilder.getFlowBuilder(), starter);
    }

    /**
     * Appends one message per missing setting, then throws once with all of them; e.g. with both
     * settings null the text holds both messages, prefixed by the node title read from the "title"
     * setting.
     */
    private void validateData(Map<String, Object> datas) {
        StringBuilder sb = new StringBuilder();
        if (datas.get("mq_subscriber") == null)
            sb.append(ResManager.loadKDString("消息订阅主题不能为空；",
                "MessageStarterParser_3", "isc-iscb-platform-core"));
        if (datas.get("variables_value") == null)
            sb.append(ResManager.loadKDString("赋值变量不能为空；",
                "MessageStarterParser_4", "isc-iscb-platform-core"));
        if (sb.length() > 0) {
            String re = String.format(ResManager.loadKDString("节点[%1$s] 中的%2$s",
                "MessageStarterParser_8", "isc-iscb-platform-core"), datas.get("title"), sb);
            throw new KDBizException(re);
        }
    }

    /**
     * Holds only ids and the variable name, so it can be enabled or disabled without the parsed
     * flow.
     */
    public static class MessageStarter implements FlowStarter {
        private long subscriberId;
        private long flowId;
        private String assignValName;
        private boolean is_array;

        private MessageStarter(long flowId, long subscriberId, String assignValName, boolean isArray) {
            this.flowId = flowId;
            this.subscriberId = subscriberId;
            this.assignValName = assignValName;
            this.is_array = isArray;

        }

        public String getAssignValName() {
            return this.assignValName;
        }

        public boolean isArray() {
            return this.is_array;
        }

        public FlowStarter.Type getType() {
            return FlowStarter.Type.MESSAGE;
        }

        //启用
        public void enable() {
            // Loads the flow through the cache proxy, sets the subscriber id and saves it; the
            // router cache is cleared after the save so routing picks up the new subscriber.
            DynamicObject flow = DynamicObjectCacheProxy.getById(this.flowId, "isc_service_flow");
            flow.set("mq_subscriber_id", this.subscriberId);
            Util.save(flow);
            ServiceFlowRouter.clearCache();
        }

        public void disable() {
            // The mq_subscriber_id saved by enable is left on the record; only the router cache is
            // reset.
            ServiceFlowRouter.clearCache();
        }
    }
}
