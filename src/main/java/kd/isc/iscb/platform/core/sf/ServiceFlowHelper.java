/*
 * Starts, queries, resumes and terminates service flow instances, and runs flows synchronously to
 * collect their output variables. Starting by number goes through findReleasedFlow, which loads
 * the schema, rejects disabled or event- or message-triggered flows through checkFlow, and
 * requires a released id. Inputs given as a map are reordered to match the released flow's
 * declared input variables. Inputs given as a list are either counted against those variables or
 * evaluated as script expressions. Synchronous execution runs between creating and disposing a
 * data source connection pool, and returns the instance id together with an output map.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public class ServiceFlowHelper {
    private static final String FIELD_STATE = "state";
    private static final String ISC_SF_PROC_INST = "isc_sf_proc_inst";
    private static final String MODE_MESSAGE = "MESSAGE";
    private static final String MODE_EVENT = "EVENT";
    private static final String FIELD_INIT_MODE = "init_mode";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_ENABLE = "enable";
    private static final String ID = "id";



	/**
	 * The flow is found through ServiceFlow.getByNumber rather than the schema, so no enable or
	 * trigger-mode check runs before its definition is released by id.
	 */
	public static void release(String number) {
        DynamicObject flow = ServiceFlow.getByNumber(number);
        if (flow == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("编码为“%s”的服务流程不存在。", "ServiceFlowHelper_18", "isc-iscb-platform-core"), number));
        }
        ServiceFlowReleaser.releaseDefine(flow.getLong(ID));
    }

    /**
     * An unknown or unreleased number throws IllegalArgumentException, and a disabled or event- or
     * message-triggered flow throws IscBizException from checkFlow. Inputs are positional values,
     * not expressions.
     */
    public static long start(String number, List<Object> inputs) {
        long releasedFlowId = findReleasedFlow(number);
        return start(releasedFlowId, inputs, false);
    }

    /**
     * Passing an empty list succeeds only when the released flow declares no input variables;
     * otherwise the count check in simpleCreateAndStart rejects zero values.
     */
    public static long start(String number) {
        return start(number, Collections.emptyList());
    }

    /**
     * 根据服务流程编码来启动流程
     *
     * @param number 服务流程编码
     * @param params 输入变量
     * @return 响应流程ID
     */
    public static long start(String number, Map<String, Object> params) {
        long releasedFlowId = findReleasedFlow(number);
        return start(releasedFlowId, params);
    }

    /**
     * The schema null check runs before checkFlow, and checkFlow runs before the released-id
     * check, so a disabled flow that was never released is reported as disabled. A released id of
     * 0 means no released version exists.
     */
    private static long findReleasedFlow(String number) {
        ServiceFlow schema = ServiceFlow.getSchema(number);
        if (schema == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("编码为“%s”的服务流程不存在。", "ServiceFlowHelper_18", "isc-iscb-platform-core"), number));
        }
        checkFlow(schema.getFlow());
        long releasedFlowId = schema.getReleasedFlowId();
        if (releasedFlowId == 0L) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("编码为“%s”的服务流程未发布。", "ServiceFlowHelper_19", "isc-iscb-platform-core"), number));
        }
        return releasedFlowId;
    }

    /**
     * Params are put into declared input order: inputs declared as [a, b] with params {b:2, a:1}
     * give [1, 2]. Extra keys are ignored, and a key mapped to null passes because only
     * containsKey is checked.
     */
    private static long start(long releasedId, Map<String, Object> params) {
        List<? extends Variable> variables = ServiceFlowParser.getFlow(releasedId).getInputVariables();
        List<Object> inputs = new ArrayList<>(variables.size());
        for (Variable var : variables) {
            String name = var.getName();
            if (!params.containsKey(name)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("服务流程输入变量[%s]未填写。", "ServiceFlowHelper_20", "isc-iscb-platform-core"), name));
            }
            inputs.add(params.get(name));
        }
        return start(releasedId, inputs, false);
    }

    /**
     * Any id of 0 or below is treated as unreleased. When the flow declares no inputs, the given
     * list is not read at all and an empty array is passed.
     */
    public static long start(long releasedId, List<Object> inputs, boolean isExpr) {
        if (releasedId > 0) {
            List<? extends Variable> variables = ServiceFlowParser.getFlow(releasedId).getInputVariables();
            if (variables.isEmpty()) {
                return ServiceFlowEngine.createAndStart(releasedId, new Object[0]);
            }
            // Each input becomes one evaluated value, and the number of values is not compared
            // with the declared variables on this path.
            if (isExpr) {
            	return ServiceFlowEngine.createAndStart(releasedId, parseExpr(inputs));
            }
            return simpleCreateAndStart(inputs.toArray(), releasedId, variables);
        } else {
            throw new IllegalArgumentException(ResManager.loadKDString("所选流程未发布。", "ServiceFlowHelper_5", "isc-iscb-platform-core"));
        }
    }

    /**
     * Exactly one value is required for each declared variable: a flow with 3 inputs given 2
     * values throws, and the message asks for 3 parameters.
     */
    private static long simpleCreateAndStart(Object[] inputs, long releasedId, List<? extends Variable> variables) {
        int size = variables.size();
        if (inputs == null) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("服务流程输入变量赋值为空，应填写%s个参数。", "ServiceFlowHelper_21", "isc-iscb-platform-core"), size));
        }
        if (inputs.length != size) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("服务流程输入变量值个数不匹配，应填写%s个参数。", "ServiceFlowHelper_22", "isc-iscb-platform-core"), size));
        }
        return ServiceFlowEngine.createAndStart(releasedId, inputs);
    }

    /**
     * D.x reads the enable field as a boolean. Flows with init_mode EVENT or MESSAGE cannot be
     * started or executed through this helper; any other mode passes.
     */
    private static void checkFlow(DynamicObject flow) {
        if (!D.x(flow.get(FIELD_ENABLE))) {
            String name = flow.getString(FIELD_NAME);
            String number = flow.getString(FIELD_NUMBER);
            throw new IscBizException(String.format(ResManager.loadKDString("服务流程'%1$s（%2$s）'未启用，请到集成云服务流程列表启用本流程。", "ServiceFlowHelper_23", "isc-iscb-platform-core"), name, number));
        }
        String mode = flow.getString(FIELD_INIT_MODE);
        if (MODE_EVENT.equals(mode)) {
            throw new IscBizException(ResManager.loadKDString("不能启动[事件触发]类型的服务流程!", "ServiceFlowHelper_11", "isc-iscb-platform-core"));
        }
        if (MODE_MESSAGE.equals(mode)) {
            throw new IscBizException(ResManager.loadKDString("不能启动[消息触发]类型的服务流程!", "ServiceFlowHelper_12", "isc-iscb-platform-core"));
        }
    }

    /**
     * Each element is converted to a string with D.s, compiled as a simple script and evaluated
     * without arguments. The result keeps the position of its expression in the list.
     */
    private static Object[] parseExpr(List<Object> expressions) {
        Assert.notNull(expressions, ResManager.loadKDString("表达式不能为空。", "ServiceFlowHelper_13", "isc-iscb-platform-core"));
        Object[] values = new Object[expressions.size()];
        for (int i = 0; i < expressions.size(); i++) {
            String expr = D.s(expressions.get(i));
            values[i] = Script.compileSimpleScript(expr).eval();
        }
        return values;
    }

    /**
     * D.l(id) is compared only with 0, so only an id of exactly 0 is rejected here. loadSingle
     * reads just the listed fields of the isc_sf_proc_inst entity. The LinkedHashMap keeps the
     * keys in the order id, number, state, output.
     */
    public static Map<String, Object> getState(long id) {
        if (D.l(id) == 0L) {
            throw createIllegalArgException();
        }

        DynamicObject inst = BusinessDataServiceHelper.loadSingle(id, ISC_SF_PROC_INST, "number, state, flow, context_tag");
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put(ID, id);
        result.put(FIELD_NUMBER, inst.getString(FIELD_NUMBER));
        result.put(FIELD_STATE, inst.getString(FIELD_STATE));
        Map<String, Object> output = getOutputValues(inst);
        result.put("output", output);
        return result;
    }

    /**
     * An instance still in the Created state has not run, so no runtime is loaded and the output
     * is empty. Otherwise the runtime is reloaded by instance id, and each declared output
     * variable is read from it by name.
     */
    private static Map<String, Object> getOutputValues(DynamicObject inst) {
        if (ProcessState.Created.name().equals(inst.getString(FIELD_STATE))) {
            return Collections.emptyMap();
        }
        long procInstId = inst.getLong(ID);
        FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
        List<? extends Variable> variables = runtime.getFlow().getOutputVariables();
        if (CollectionUtils.isEmpty(variables)) {
            return Collections.emptyMap();
        }
        Map<String, Object> output = new LinkedHashMap<String, Object>(variables.size());
        for (Variable v : variables) {
            String name = v.getName();
            output.put(name, runtime.get(name));
        }
        return output;
    }

    /**
     * For an id above 0, the instance is resumed through ServiceFlowEngine.resume and that call's
     * boolean is returned; an id of 0 or below throws.
     */
    public static boolean retry(long instId) {
        if (D.l(instId) > 0) {
            return ServiceFlowEngine.resume(instId);
        } else {
            throw createIllegalArgException();
        }
    }

    /**
     * For an id above 0, the call goes to ServiceFlowEngine.terminate and its boolean is returned;
     * an id of 0 or below throws.
     */
    public static boolean terminate(long id) {
        if (D.l(id) > 0) {
            return ServiceFlowEngine.terminate(id);
        } else {
            throw createIllegalArgException();
        }
    }

    private static IllegalArgumentException createIllegalArgException() {
        return new IllegalArgumentException(ResManager.loadKDString("流程实例ID为空。", "ServiceFlowHelper_14", "isc-iscb-platform-core"));
    }

    public static Map<String, Object> execute(String number) {
        return execute(number, Collections.emptyList());
    }

	/**
	 * When need_procid is false, only the output map is returned and the instance id is dropped.
	 * The unchecked cast holds because execute stores a map under "output".
	 */
	public static Map<String, Object> execute(String number, List<Object> inputs, boolean need_procid) {
		Map<String, Object> result = execute(number,inputs);
		if(need_procid) {
			return result;
		}
		return (Map<String, Object>) result.get("output");
	}
    /******
     * 按照流程编码同步启动流程
     * @param number 服务流程编码
     * @param inputs 输入变量
     * @return 返回一个map对象{id/output}
     */
    public static Map<String, Object> execute(String number,   List<Object> inputs) {
        // A missing flow raises IscBizException here, and the released id is passed to the engine
        // without the zero check that findReleasedFlow applies.
        ServiceFlow flow = ServiceFlow.getSchema(number);
        if (flow == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("未找到编码是%s的服务流程。", "ServiceFlowHelper_24", "isc-iscb-platform-core"), number));
        }
        checkFlow(flow.getFlow());
        long releasedId = flow.getReleasedFlowId();
        // The pool is created before the engine call and disposed in finally, so it is released
        // whether the flow completes or throws.
        DataSourceResource.createConnectionPool();
        try {
	        Pair<Long, Object[]> pair = ServiceFlowEngine.createAndExecute(releasedId, inputs.toArray(), Collections.emptyMap());
	        Map<String, Object> outVar = getSyncOutputVar(releasedId, pair);
	        return getSyncOutputData(pair, outVar);
        } finally {
			DataSourceResource.disposeConnectionPool();
		}
    }

    /**
     * The id entry is the instance id taken from the pair's key.
     */
    private static Map<String, Object> getSyncOutputData(Pair<Long, Object[]> pair, Map<String, Object> outVar) {
        Map<String, Object> output = new HashMap<String, Object>(2);
        output.put(ID, pair.getKey());
        output.put("output", outVar);
        return output;
    }

    /******
     * 获取同步调用的信息
     * @param flowId 流程id
     * @param pair 返回实例启动后的返回信息
     * @return 返回值信息的map对象
     */
    private static Map<String, Object> getSyncOutputVar(long flowId, Pair<Long, Object[]> pair) {
        // A null value array means the flow did not finish synchronously. In that case the output
        // holds only a state entry with an explanatory message. Otherwise values are matched to
        // the declared output variables by position: outputs [x, y] with values [5, 7] give {x:5,
        // y:7}.
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();
        Map<String, Object> outVar = new LinkedHashMap<String, Object>();
        if (pair.getValue() == null) {
            outVar.put(FIELD_STATE, ResManager.loadKDString("流程未结束，请检查流程中是否包含时间等待节点、事件等待节点和子流程节点等异步处理节点，或在节点上启用了错误时自动重试机制。", "ServiceFlowHelper_17", "isc-iscb-platform-core"));
        } else {
            for (int i = 0; i < variables.size(); i++) {
                outVar.put(variables.get(i).getName(), ((Object[]) pair.getValue())[i]);
            }
        }
        return outVar;
    }
}
