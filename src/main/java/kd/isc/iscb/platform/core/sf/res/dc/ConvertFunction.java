/*
 * Wraps a data copy schema as the script function convert: it takes one record as a map or many as
 * a list, runs them through DataCopyOpenApi.transferBySchema with the schema loaded at
 * construction, and returns a map or a list to match the input.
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
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 转换函数
 * isc_data_copy.convert(data)
 * data可为map，或list
 * 方法根据是否为list，返回转换结果
 */
public class ConvertFunction implements NativeFunction {

    /**
     * Looked up by id once in the constructor and reused for every call.
     */
    private DynamicObject schema;

    public ConvertFunction(long dcId) {
        schema = DataCopySchema.get(dcId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args[0] == null) {
            throw new IscBizException(ResManager.loadKDString("传入数据不能为空", "ConvertFunction_0", "isc-iscb-platform-core"));
        }

        Object arg = args[0];

        if (arg instanceof List) {
            List<Map<String, Object>> list = (List<Map<String, Object>>)arg;
            return DataCopyOpenApi.transferBySchema(schema, list);
        } else if (arg instanceof Map) {
            // A single map is wrapped in a one-element list so the same batch transfer serves both
            // input shapes; element 0 of the result is that map's converted form.
            List<Map<String, Object>> result = DataCopyOpenApi.transferBySchema(schema, Collections.singletonList((Map<String, Object>)arg));
            return result.get(0);
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("不支持的数据类型：%s", "ConvertFunction_2", "isc-iscb-platform-core"), arg.getClass()));
        }
    }

    @Override
    public String name() {
        return "convert";
    }

}
