/*
 * Wraps a data copy schema as the script function pull, which reads source data matching a filter
 * map through DataCopyOpenApi.pullBySchema and returns its result.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 拉取函数
 * isc_data_copy.pull(Map, long, boolean)
 * Map为查询条件，不能为null
 * long为返回数据的条数，默认为1
 * boolean为是否忽略错误，默认为false
 */
public class PullFunction implements NativeFunction {

    /**
     * Looked up by id when the function is created and reused for every call.
     */
    private DynamicObject schema;

    public PullFunction(long dcId) {
        schema = DataCopySchema.get(dcId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // 校验参数
        if (args[0] == null) {
            throw new IscBizException(ResManager.loadKDString("集成方案执行的过滤条件不能为空", "PullFunction_0", "isc-iscb-platform-core"));
        }

        Map<String, Object> filter = (Map<String, Object>)args[0];
        // Optional arguments are positional: the second sets the row limit (default 1) and the
        // third the ignore-error flag (default false); for example pull(filter, 10) asks for up to
        // 10 rows with ignoreError left false.
        long limit = 1;
        if (args.length > 1) {
            limit = D.l(args[1]);
        }
        
        boolean ignoreError = false;
        if(args.length > 2) {
        	ignoreError = D.x(args[2]);
        }

        return DataCopyOpenApi.pullBySchema(schema, filter, limit,ignoreError);
    }

    @Override
    public String name() {
        return "pull";
    }

}
