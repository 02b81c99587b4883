/*
 * Wraps a data copy schema as the script function push, which writes one record or a list of
 * records through DataCopyOpenApi.pushBySchema and returns its result.
 */
package kd.isc.iscb.platform.core.sf.res.dc;

import java.util.Collections;
import java.util.List;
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
 * 写入函数
 * isc_data_copy.push(data, ignoreError)
 * data需要写入的数据，可为list或者map
 * ignoreError为是否忽略错误，默认为false
 */
public class PushFunction implements NativeFunction {

    private DynamicObject schema;

    public PushFunction(long dcId) {
        schema = DataCopySchema.get(dcId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args[0] == null) {
            throw new IscBizException(ResManager.loadKDString("传入数据不能为空", "PushFunction_0", "isc-iscb-platform-core"));
        }

        Object arg = args[0];
        List<Map<String, Object>> list;
        // A list is passed on as it is, while a single map becomes a one-element list, so the
        // write path always receives a batch.
        if (arg instanceof List) {
            list = (List<Map<String, Object>>)arg;
        } else if (arg instanceof Map) {
            list = Collections.singletonList((Map<String, Object>)arg);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s", "PushFunction_2", "isc-iscb-platform-core"), arg.getClass()));
        }
        
        boolean ignoreError = false;
        // The flag is read only when exactly two arguments are passed; push(data) and any call
        // with three or more arguments keep ignoreError false.
        if(args.length == 2) {
        	ignoreError = D.x(args[1]);
        }

        return DataCopyOpenApi.pushBySchema(schema, list,ignoreError);
    }

    @Override
    public String name() {
        return "push";
    }

}
