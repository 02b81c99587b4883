/*
 * Exposes a data copy schema to scripts as a callable object. Calling it directly runs the whole
 * copy: the arguments are matched by position to the schema's param_entries, a DataCopyParam is
 * built, and a DataCopyRunner runs with a collector that gathers source and target primary keys.
 * The properties pull, convert and push hand out the single-step functions. The last successfully
 * copied source and target records are kept per thread, cleared at the start of each doDataCopy
 * run and read through getLastSrc and getLastTar.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 集成方案资源
 * 具有以下接口：
 *   pull(Map)
 *   convert(Map)
 *   convert(List)
 *   push(Map)
 *   push(List)
 */
public class DataCopySchemaResource extends Resource {

    private static final String PULL = "pull";
    private static final String CONVERT = "convert";
    private static final String PUSH = "push";

    public DataCopySchemaResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        // A new function object is returned on each evaluation; it holds no state of its own and
        // reads the resource id from the enclosing instance.
        return new DataCopyFunction();
    }

    class DataCopyFunction implements NativeFunction, Context {

        /**
         *  xx = @customer(params)，params个数必须等于param_entries的数量，且顺序一致
         *  以参数名（客户端页面填写的）为key，传入值为value存入map
         */
        @Override
        public Object call(ScriptContext ctx, Object[] args) {
            // The schema is fetched again on every call, so each run uses whatever DataCopySchema
            // currently returns for this id.
            DynamicObject obj = DataCopySchema.get(getId());
            Map<String, Object> filter_params = prepareFilteParams(args, obj);
            DataCopyParam param = new DataCopyParam(obj, filter_params);

            return doDataCopy(param);
        }

        @Override
        public String name() {
            return DataCopySchemaResource.this.name();
        }

        @Override
        public Object get(String property) {
            // Each property access builds a new function bound to this resource's id; any name
            // outside the three raises an error instead of returning null.
            if (PULL.equals(property)) {
                return new PullFunction(getId());
            } else if (CONVERT.equals(property)) {
                return new ConvertFunction(getId());
            } else if (PUSH.equals(property)) {
                return new PushFunction(getId());
            } else {
                throw new IscBizException(String.format(ResManager.loadKDString("集成方案资源：%1$s不存在属性\"%2$s\"", "DataCopySchemaResource_8", "isc-iscb-platform-core"), name(), property));
            }
        }

        @Override
        public boolean set(String property, Object value) {
            // Assignment is refused by returning false for every property.
            return false;
        }

        @Override
        public boolean contains(String property) {
            // Accepts exactly the names that get handles, so a true result here never leads to the
            // exception in get.
            if (PULL.equals(property)) {
                return true;
            } else if (CONVERT.equals(property)) {
                return true;
            } else if (PUSH.equals(property)) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * 执行集成方案的中转操作
     * @param param
     * @return 返回源和目标的主键id列表的pair
     */
    public static Pair<List<Object>, List<Object>> doDataCopy(DataCopyParam param) {
        // Clearing first means a run with no successful record leaves getLastSrc and getLastTar
        // null on this thread instead of holding a previous run's data.
        resetThreadLocal();

        // 记录本次拉取产生的id
        List<Object> srcIds = new ArrayList<>();
        List<Object> tarIds = new ArrayList<>();

        DataCopyRunner runner = new DataCopyRunner(param, createCollector(param, srcIds, tarIds));
        runner.run();
        // Both lists are appended in the same callback, so index i of each holds the keys of the
        // same copied record.
        return new Pair<>(srcIds, tarIds);
    }

    /**
     * 采集集成转换后的源和目标id
     * 并记录最近一次成功转换的源和目标数据
     */
    private static DataCopyRunner.Collector createCollector(DataCopyParam param, List<Object> srcIds, List<Object> tarIds) {
        return new DataCopyRunner.Collector() {
            @Override
            public void collect(Map<String, Object> src, Map<String, Object> tar, SaveDataType action, Throwable err) {
                // Failed records are skipped, so they appear in neither id list and do not replace
                // the last successful pair.
                if (err == null) {
                    lastSrc.set(src);
                    lastTar.set(tar);
                    srcIds.add(src.get(param.getSourcePrimaryKey()));
                    tarIds.add(tar.get(param.getTargetPrimaryKey()));
                }
            }
        };
    }

    /**
     * 准备集成方案执行过滤条件
     * @param args
     * @param obj
     * @return
     */
    private Map<String, Object> prepareFilteParams(Object[] args, DynamicObject obj) {
        DynamicObjectCollection c = obj.getDynamicObjectCollection("param_entries");
        checkArgs(args, obj, c);

        Map<String, Object> params = new HashMap<>(c.size());    // 准备对应关系，在参数填写顺序（脚本是按此调用）和实际脚本参数名称的对应关系
        // Starting at -1 and incrementing before use pairs the first entry with args[0]; with
        // entries a, b and args 1, 2 the map becomes a=1, b=2, and a repeated parameter name keeps
        // the later value.
        int index = -1;
        for (DynamicObject item : c) {
            String name = D.s(item.get("params_name"));
            index++;
            Object value = args[index];
            params.put(name, value);
        }

        return params;
    }

    /**
     * 检查填充到页面的过滤语句参数列表，与脚本调用时候传入的参数个数是否匹配
     * @param args
     * @param obj
     * @param c
     */
    private void checkArgs(Object[] args, DynamicObject obj, DynamicObjectCollection c) {
        // Zero arguments are rejected even when the schema defines no parameters; otherwise the
        // count must equal the number of entries, which keeps the positional lookup in
        // prepareFilteParams in range.
        if (args.length == 0) {
            throw new UnsupportedOperationException(String.format(ResManager.loadKDString("没有用于调用集成方案（%s）的参数！", "DataCopySchemaResource_9", "isc-iscb-platform-core"), obj.get("number")));
        } else {
        	if(c.size() != args.length) {
        		throw new UnsupportedOperationException(String.format(ResManager.loadKDString("集成方案（%1$s）要求%2$s个参数值，实际提供了%3$s个！", "DataCopySchemaResource_10", "isc-iscb-platform-core"), obj.get("number"), c.size(), args.length));
        	}
        }
    }

    public static void resetThreadLocal() {
        lastSrc.remove();
        lastTar.remove();
    }

    /***********************  获取上次抓取数据和成功存入新数据的实现  ***************************/
    public static Map<String, Object> getLastSrc() {
        return lastSrc.get();
    }

    public static Map<String, Object> getLastTar() {
        return lastTar.get();
    }

    /**
     * Per-thread holders written by the collector; they reference the record maps themselves until
     * the next reset.
     */
    private static final ThreadLocal<Map<String, Object>> lastSrc = new ThreadLocal<>();
    private static final ThreadLocal<Map<String, Object>> lastTar = new ThreadLocal<>();
}
