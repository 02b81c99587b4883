/*
 * Exposes a data-copy trigger as a script function that runs one data copy synchronously and
 * returns its outcome. A call checks the positional arguments, maps them onto the trigger's
 * declared parameters and creates an execution record of type SF_SYNC. doCopy then marks the
 * execution running, hands a task state to the scheduler and runs the copy on the calling thread.
 * The function returns a map of the execution's id, number and final state.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskState;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 在服务流程中以函数形式调用启动方案，同步执行数据复制并返回执行结果。
 */
public class DataCopyTriggerResource extends kd.isc.iscb.platform.core.sf.Resource {
    /**
     * Field keys shared by the execution record and the returned map.
     */
    private static final String STATE = "state";
    private static final String ID = "id";
    private static final String NUMBER = "number";

    public DataCopyTriggerResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        return new NativeFunction() {

            @Override
            public String name() {
                return DataCopyTriggerResource.this.name();
            }

            @Override
            public Object call(ScriptContext ctx, Object[] args) {
                DynamicObject trigger = getDynamicObject();
                Map<String,Object> filter_params  = prepareFilteParams(args, trigger);
                // Each call creates a new execution record from the trigger and the argument map.
                DynamicObject execution = DataCopyTask.create(trigger, filter_params, DataCopyTask.InitType.SF_SYNC);
                String state = doCopy(execution);
                return compositeReturns(execution, state);
            }

            // Keys go in as id, number, state, so scripts see them in that order; state is the
            // value doCopy returned, not re-read from the record.
            private Map<String, Object> compositeReturns(DynamicObject execution, String state) {
                Map<String, Object> returns = new LinkedHashMap<>();
                returns.put(ID, execution.get(ID));
                returns.put(NUMBER, execution.get(NUMBER));
                returns.put(STATE, state);
                return returns;
            }
        };
    }

    /**
     * Returns "N" without running when the execution cannot be moved into the running state.
     * Otherwise the copy runs in this thread, and the return of setSuccess becomes the state. On
     * any error, the error is logged, the execution is marked failed, and the same error is
     * rethrown to the script.
     */
    public static String doCopy(DynamicObject execution) {
        long id = D.l(execution.getPkValue());
        String state = D.s(execution.get(STATE));
        if (!setRunning(id, state)) {
            return "N";
        }

        DataCopyRunner runner = new DataCopyRunner(execution);
        // The task state is handed to the scheduler before run() is called.
        ScheduleManager.submit(new DataCopyTaskState(runner), 5);

        try {
            runner.run();
            return DataCopyTask.setSuccess(runner.getParam(), null);
        } catch (Throwable error) {
            DataCopyTask.saveErrorLog(runner.getParam(), error, null, null);
            DataCopyTask.setFailed(runner.getParam(), error, null, true);
            throw error;
        }
    }

    /**
     * An execution already in state "R" counts as running; any other state must pass setStarting.
     */
    private static boolean setRunning(long id, String state) {
        if ("R".equals(state)) {
            return true;
        }
        return DataCopyTaskState.setStarting(id, state, true);
    }

    /**
     * Maps arguments by position: with params_entryentity rows a and b and args (1, "x"), the
     * result is {a=1, b="x"}. checkArgs has already ensured the counts match, so args[index] stays
     * in range.
     */
    private Map<String, Object> prepareFilteParams(Object[] args, DynamicObject obj) {
        DynamicObjectCollection c = obj.getDynamicObjectCollection("params_entryentity");
        checkArgs(args, obj, c);
        Map<String, Object> params = new HashMap<>(c.size());
        int index  = -1;
        for(DynamicObject item : c){
            String name = D.s(item.get("params_name"));
            index++;
            Object value = args[index];
            params.put(name, value);
        }
        return  params;
    }

    private void checkArgs(Object[] args, DynamicObject obj, DynamicObjectCollection c) {
        // Zero arguments are rejected before the count check, so a trigger with no declared
        // parameters cannot be called through this function.
        if (args.length == 0) {
            throw new UnsupportedOperationException(
                    String.format(ResManager.loadKDString("没有提供用于调用启动方案（%s）的参数！", "DataCopyTriggerResource_6", "isc-iscb-platform-core", new Object[0])
                            , obj.get(NUMBER)));
        }

        if (c.size() != args.length) {
            throw new UnsupportedOperationException(String.format(
                    ResManager.loadKDString("启动方案（%1$s）要求%2$s个参数值，实际提供了%3$s个！", "DataCopyTriggerResource_7", "isc-iscb-platform-core", new Object[0])
                    , obj.get(NUMBER)
                    , c.size(), args.length));
        }
    }

}
