/*
 * Runs a data comparison as a flow step. invoke evaluates the configured input expressions against
 * the execution and creates a comparison execution record from the schema. It then runs the
 * comparison to completion on the calling thread, reloads the record and writes the collected
 * source data and a state summary into the output variables named in the map. The map is shared by
 * every invocation of this instance. Its "input", "src_data_var" and "state_var" entries drive the
 * three stages, and both outputs are read only after the run has finished.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.res.DataCompResource;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据对比执行
 */
public class DataCompApplication implements Application {
    /**
     * Schema handed to DataCompTask.createExe, and the node configuration map whose "input" entry
     * holds assign expressions, "src_data_var" a Pair of setter and multi-value flag, and
     * "state_var" an ExprSetter.
     */
    private DynamicObject schema;
    private Map<String, Object> map;

    public DataCompApplication(DynamicObject schema, Map<String, Object> map) {
        this.schema = schema;
        this.map = map;
    }

    /**
     * Nothing is prepared at compile time; all work happens in invoke.
     */
    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        // Expressions are evaluated on each invocation so the task sees the current variable
        // values; a missing "input" entry fails at input.size() in getInputMap.
        Map<String, Object> params = getInputMap((Map<String, Object>) map.get("input"), e);
        //创建任务并执行
        DynamicObject dataCompTask = DataCompTask.createExe(schema, params, DataCompTask.InitType.SF_SYNC);
        long taskId = dataCompTask.getLong("id");

        DataCompResource.Refresher refresher = new DataCompResource.Refresher();
        DataCompThread task = new DataCompThread(taskId, refresher);
        // run() is called directly, so the comparison executes on the current thread and its
        // counters are written before setOutputVar reads them.
        task.run();

        setOutputVar(e, taskId, refresher);
    }

    private void setOutputVar(Execution e, long taskId, DataCompResource.Refresher refresher) {
        // An error captured by the refresher is rethrown before any output variable is set, so a
        // failed comparison leaves both variables untouched.
        if (refresher.getError() != null) {
            throw D.e(refresher.getError());
        }
        // The record is reloaded to pick up the counts and state written during the run.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "isc_data_comp_exe");

        //输出内容
        setSrcDataVar(e, task);
        setStateVar(e, task);
    }

    private void setSrcDataVar(Execution e, DynamicObject task) {
        if (map.get("src_data_var") != null) {
            QFilter filter = new QFilter("data_comp_exe", "=", task.getString("id"));
            // Fetches at most 1000 detail rows, newest createtime first; rows beyond that limit
            // never reach the output variable.
            DynamicObject[] collection =
                    BusinessDataServiceHelper.load("isc_data_comp_exe_det", "source_data,source_data_tag", new QFilter[]{filter}, "createtime desc", 1000);

            List<Object> srcData = new ArrayList<>(collection.length);
            for (DynamicObject object : collection) {
                String source_data_tag = object.getString("source_data_tag");
                String source_data = object.getString("source_data");
                // The tag column wins when present and is parsed with fastjson; only an empty tag
                // falls back to parsing source_data with Json.toObject.
                if (StringUtil.isEmpty(source_data_tag)) {
                    srcData.add(Json.toObject(source_data));
                } else {
                    srcData.add(JSON.parse(source_data_tag));
                }
            }
            Pair<ExprSetter, Boolean> pair = (Pair) map.get("src_data_var");
            setVarValue(e, pair, srcData);
        }
    }

    private void setStateVar(Execution e, DynamicObject task) {
        if (map.get("state_var") != null) {
            // Seven keys are filled, renamed from the record: total from source_count, not_existed
            // from tar_no_exist_count, changed from tar_no_syn_count, sync from execute_count.
            Map<String, Object> stateResult = new HashMap<>(7);
            stateResult.put("state", task.get("state"));
            stateResult.put("id", task.get("id"));
            stateResult.put("number", task.get("number"));
            stateResult.put("total", task.get("source_count"));
            stateResult.put("not_existed", task.get("tar_no_exist_count"));
            stateResult.put("changed", task.get("tar_no_syn_count"));
            stateResult.put("sync", task.get("execute_count"));
            ExprSetter stateSetter = (ExprSetter) map.get("state_var");
            stateSetter.set(e, stateResult);
        }
    }


    /**
     * A true multi-value flag (via D.x) receives the whole list; otherwise one row is unwrapped,
     * no rows give null, and for example three rows into a single-value variable throw with the
     * setter's expression in the message.
     */
    private void setVarValue(Execution e, Pair<ExprSetter, Boolean> setter, List<Object> list) {
        ExprSetter s = setter.getA();
        if (s != null) {
            if (D.x(setter.getB())) {
                s.set(e, list);
            } else if (list.size() == 1) {
                s.set(e, list.get(0));
            } else if (list.isEmpty()) {
                s.set(e, null);
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据对比的输出源单%s不是多值类型，无法接收ID列表!", "DataCompApplication_2", "isc-iscb-platform-core"), s.getExpr()));
            }
        }
    }

    private Map<String, Object> getInputMap(Map<String, Object> input, Execution e) {
        // LinkedHashMap keeps the configured order of the input keys while replacing each value
        // with its evaluated result.
        Map<String, Object> dcInput = new LinkedHashMap<>(input.size());
        for (Map.Entry<String, Object> entry : input.entrySet()) {
            dcInput.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
        }
        return dcInput;
    }


}
