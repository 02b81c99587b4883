/*
 * Turns a wait-until-time node into a business step. The node's waiting schedule and its condition
 * are compiled as scripts against the flow's script context. The schedule script drives a
 * TimerWaitingApplication and the condition script a TimerWaitingCallback. An empty waiting
 * schedule is rejected before anything is compiled.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingApplication;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingCallback;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 等待指定时间节点的解析器
 */
@SuppressWarnings("unchecked")
public class TimerWaitingParser implements NodeParser, Const {

    @Override
    public void parse(NodeBuilder node, Map<String, Object> item) {
        Map<String, Object> ctx = ServiceFlowParser.getScriptContext(node);
        // Checked before compiling so that a missing schedule fails with a message naming the
        // node, not with a script error.
        checkScheduleIsEmpty(item);
        Script condition = Script.compile(D.s(item.get("condition")), ctx);
        Script schedule = Script.compile(D.s(item.get("waiting_schedule")), ctx);

        Application app = new TimerWaitingApplication(schedule);
        Callback callback = new TimerWaitingCallback(condition);

        // The application and the callback are registered together on the node as its business
        // behaviour.
        node.biz(app, callback);
    }

    /**
     * 检查等待计划，如果等待计划为空，则抛出异常
     */
    private void checkScheduleIsEmpty(Map<String, Object> item) {
        // An empty string counts as missing, just like an absent key, and the message includes the
        // node's title.
        if (StringUtil.isEmpty(D.s(item.get("waiting_schedule")))) {
            throw new IscBizException(String.format(
                    ResManager.loadKDString("时间等待节点【 %s 】的等待计划为空，请检查。",
                            "TimerWaitingParser_2", "isc-iscb-platform-core"),
                    D.s(item.get("title"))));
        }

    }

}
