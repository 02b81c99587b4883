/*
 * Sends service flow notifications when a flow event fires. The constructor resolves the process
 * state that matches the event and compiles each message definition once against the flow's script
 * context. Each call to execute then stamps that state onto the process object and sends every
 * compiled message for the current execution. Runs without a process instance are rejected before
 * any state is changed.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.util.SfMessageUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowBuilder;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class ServiceFlowNotificationListener implements Listener {

    private List<SfMessageUtil.CompiledMessageInfo> compiledMessageInfos;
    private String expectedState;
    private static final Log logger = LogFactory.getLog(ServiceFlowNotificationListener.class);

    public ServiceFlowNotificationListener(Event e, FlowBuilder flow, List<SfMessageUtil.MessageInfo> msgList) {
        Map<String, Object> ctx = ServiceFlowParser.getScriptContext(flow);
        this.expectedState = SfMessageUtil.MessageProcessState.getStateByEvent(e);
        parseMsgObj(ctx, msgList);
    }

    /**
     * Compiled messages keep the order of the given list, so they are sent in that order.
     */
    private void parseMsgObj(Map<String, Object> ctx, List<SfMessageUtil.MessageInfo> msgList) {
        this.compiledMessageInfos = new ArrayList<>(msgList.size());
        for (SfMessageUtil.MessageInfo messageInfo : msgList) {
            this.compiledMessageInfos.add(new SfMessageUtil.CompiledMessageInfo(messageInfo, ctx));
        }
    }

    @Override
    public void execute(Execution e) {
        FlowRuntime runtime = e.getRuntime();
        if (ServiceFlowEngine.withoutProcInst(runtime)) {
            throw new IscBizException(ResManager.loadKDString("无实例模式执行服务流程api不支持配置服务流程通知，请到菜单【集成管理-服务流程-服务流程通知】下禁用关联的服务流程。",
                    "ServiceFlowNotificationListener_0", "isc-iscb-platform-core", new Object[0]));
        }
        DynamicObject proc = ProcessRuntime.getProcessObj(runtime);
        // The state is set before any message is sent, so it is applied even when every message
        // later fails.
        proc.set("state", this.expectedState);
        for (SfMessageUtil.CompiledMessageInfo compiledMessageInfo : compiledMessageInfos) {
            // Each message is sent in its own try block. A failure of any kind, errors included,
            // is logged with the execution id and the loop moves on, so one bad message neither
            // blocks the others nor fails the flow.
            try {
                compiledMessageInfo.buildMessageAndSend(e);
            } catch (Throwable err) {//异常情况也不影响主流程实例的处理
                logger.warn(String.format("服务流程消息发送失败，流程实例Id : %s", e.getId()), err);
            }
        }
    }
}
