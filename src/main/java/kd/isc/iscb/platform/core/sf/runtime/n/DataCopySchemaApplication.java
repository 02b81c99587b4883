/*
 * Runs an integration (data copy) schema as a flow step. A DataCopyParam is built either from a
 * keyed parameter map or from a list of filter definitions, with each value expression evaluated
 * against the current execution. doDataCopy returns source and target id lists, which go into two
 * optional output variables. The constructor used decides the mode: filterList is checked first,
 * and params is used when it is empty. Every failure leaves as an IscBizException carrying the
 * last source and target data snapshots from DataCopySchemaResource.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopySchemaApplication implements Application {

    private DynamicObject dc;
    private Map<String, Object> params;
    private List<Map<String, Object>> filterList;
    private Pair<ExprSetter, Boolean> srcSetter;
    private Pair<ExprSetter, Boolean> tarSetter;

    /**
     * Shared by both public constructors, each of which then sets exactly one of params or
     * filterList; the other stays null.
     */
    private DataCopySchemaApplication(DynamicObject dc
            , Pair<ExprSetter, Boolean> srcSetter, Pair<ExprSetter, Boolean> tarSetter) {
        this.dc = dc;
        this.srcSetter = srcSetter;
        this.tarSetter = tarSetter;
    }

    public DataCopySchemaApplication(DynamicObject dc, Map<String, Object> params,
                                     Pair<ExprSetter, Boolean> srcSetter, Pair<ExprSetter, Boolean> tarSetter) {
        this(dc, srcSetter, tarSetter);
        this.params = params;
    }

    public DataCopySchemaApplication(DynamicObject dc, List<Map<String, Object>> filterList,
                                     Pair<ExprSetter, Boolean> srcSetter, Pair<ExprSetter, Boolean> tarSetter) {
        this(dc, srcSetter, tarSetter);
        this.filterList = filterList;
    }

    @Override
    public void compile(VariableScope scope) {
    }

    @Override
    public void invoke(Execution e) {
        // Filter mode is chosen only when filterList holds entries; otherwise the parameter map is
        // evaluated.
        DataCopyParam param = CollectionUtils.isEmpty(filterList) ? initByParams(e) : initByFilters(e);
        try {
            // The pair's first list holds source ids and the second target ids, routed to
            // srcSetter and tarSetter respectively.
            Pair<List<Object>, List<Object>> pair = DataCopySchemaResource.doDataCopy(param);
            setVarValue(e, srcSetter, pair.getA());
            setVarValue(e, tarSetter, pair.getB());
        } catch (Throwable err) {
            // handleError throws on every path, attaching the data snapshots to the error it
            // raises.
            handleError(err);
            if (err instanceof TaskCancelException) {
                throw err;
            }
        }

    }

    private void handleError(Throwable err) {
        StringBuilder data = new StringBuilder();
        data.append(ResManager.loadKDString("来源数据：", "DataCopySchemaApplication_4", "isc-iscb-platform-core")).append("\r\n");
        // Each snapshot is serialized to JSON and passed through StringUtil.trim with a limit of
        // 2000, so large payloads do not bloat the error data.
        data.append(StringUtil.trim(Json.toString(DataCopySchemaResource.getLastSrc()), 2000)).append("\r\n\r\n");
        data.append(ResManager.loadKDString("目标数据：", "DataCopySchemaApplication_5", "isc-iscb-platform-core")).append("\r\n");
        data.append(StringUtil.trim(Json.toString(DataCopySchemaResource.getLastTar()), 2000));
        // An IscBizException is rethrown with its data replaced; any other throwable is wrapped,
        // keeping its message and itself as the cause.
        if (err instanceof IscBizException) {
            IscBizException err2 = (IscBizException) err;
            err2.setData(data.toString());
            throw err2;
        }
        IscBizException err2 = new IscBizException(err.getMessage(), err);
        err2.setData(data.toString());
        throw err2;
    }

    private DataCopyParam initByParams(Execution e) {
        // Keys pass through unchanged; only the values are evaluated, once per invocation.
        Map<String, Object> filterParams = new HashMap<>(params.size());
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            Object value = ExprUtil.evalAssignValue(e, entry.getValue());
            filterParams.put(key, value);
        }
        return new DataCopyParam(dc, filterParams);
    }

    private DataCopyParam initByFilters(Execution e) {
        List<Map<String, Object>> pushFilters = new ArrayList<>(filterList.size());
        for (Map<String, Object> filter : filterList) {
            // Each filter map is copied so the evaluated value never overwrites the configured
            // expression in the shared filterList, which later invocations evaluate again.
            Map<String, Object> temp = new HashMap<>(filter);
            temp.put("filter_value", ExprUtil.evalAssignValue(e, filter.get("filter_value")));
            pushFilters.add(temp);
        }
        return new DataCopyParam(dc, pushFilters);
    }

    private void setVarValue(Execution e, Pair<ExprSetter, Boolean> setter, List<Object> pks) {
        ExprSetter s = setter.getA();
        if (s != null) {
            // Same rule as for any output: a true flag receives all ids, otherwise one id is
            // unwrapped, none gives null, and two ids into a single-value variable throw naming
            // its expression.
            if (setter.getB()) {
                s.set(e, pks);
            } else if (pks.size() == 1) {
                s.set(e, pks.get(0));
            } else if (pks.size() == 0) {
                s.set(e, null);
            } else {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("集成方案的输出变量%s不是多值类型，无法接收ID列表!", "DataCopySchemaApplication_6", "isc-iscb-platform-core"), s.getExpr()));
            }
        }
    }

    @Override
    public String toString() {
        // Identifies the step by the schema's number.
        return "DataCopySchemaApplication：" + dc.getString("number");
    }
}
