/*
 * Exposes a script function that runs a published service flow and returns its output. call
 * requires exactly three arguments: a service flow resource function, the parameters, and a flag.
 * The released id comes from the first argument. getParams turns the second argument into a
 * positional array. ServiceFlowApiDispatcher then executes the flow with that array and resolves
 * the output for the same released id.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.api.ServiceFlowApiDispatcher;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.res.ServiceFlowResource;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 执行服务流程并返回其输出。
 * <p/>
 * 
 * <pre>
 * executeServiceFlow(服务流程, 参数, 是否需要流程实例);
 * </pre>
 * 
 * 参数可以是数组、List、按输入变量名组织的Map或单个值。
 */
public class ExecuteServiceFlow implements NativeFunction {

    @Override
    public String name() {
        return "executeServiceFlow";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args != null && args.length == 3) {
            // The first argument must be a ServiceFlowResourceFunction; any other object fails
            // with ClassCastException.
            ServiceFlowResource.ServiceFlowResourceFunction sf = (ServiceFlowResource.ServiceFlowResourceFunction) args[0];
            boolean hasProcInst = D.x(args[2]);
            long releasedId = sf.getReleasedId();
            Object[] params = getParams(releasedId, args);
            // The dispatcher receives the inverse of the script's process-instance flag.
            Pair<Long, Object[]> pair = ServiceFlowApiDispatcher.executeServiceFlow(releasedId, Arrays.asList(params),
                    !hasProcInst);
            return ServiceFlowApiDispatcher.getOutput(releasedId, pair);
        }
        throw new IscBizException(
                ResManager.loadKDString("executeServiceFlow函数需提供3个参数：引用的服务流程别名、参数、是否需要流程实例。", "ExecuteServiceFlow_0",
                        "isc-iscb-platform-core", new Object[0]));
    }

    /**
     * Normalizes parameters by form: null gives no arguments, an array is used as is, a List is
     * copied into an array, and a Map is ordered by the flow's input variables. Any other value
     * becomes a one-element array, so 5 gives [5].
     */
    private Object[] getParams(long releasedId, Object[] args) {
        if (args[1] == null) {
            return new Object[0];
        }
        if (args[1] instanceof Object[]) {
            return (Object[]) args[1];
        }
        if (args[1] instanceof List) {
            return ((List<?>) args[1]).toArray();
        }
        if (args[1] instanceof Map) {
            return castMap2Array(releasedId, (Map<String, Object>) args[1]);
        }
        return new Object[] { args[1] };
    }

    /**
     * The order follows the flow's declared input variables, not the map. With inputs (a, b),
     * {b:2, a:1, c:3} gives [1, 2]. Extra keys are ignored. A key present with a null value is
     * accepted, but an absent key throws.
     */
    private Object[] castMap2Array(long releasedId, Map<String, Object> params) {
        Flow flow = ServiceFlowParser.getFlow(releasedId);
        List<? extends Variable> variables = flow.getInputVariables();
        List<Object> inputs = new ArrayList<>(variables.size());
        for (Variable v : variables) {
            String name = v.getName();
            if (!params.containsKey(name)) {
                throw new IllegalArgumentException(String.format(
                        ResManager.loadKDString("服务流程“%1$s”输入变量[%2$s]未填写。", "ExecuteServiceFlow_4",
                                "isc-iscb-platform-core", new Object[0]),
                        flow.getTitle(), name));
            }
            inputs.add(params.get(name));
        }
        return inputs.toArray();
    }
}
