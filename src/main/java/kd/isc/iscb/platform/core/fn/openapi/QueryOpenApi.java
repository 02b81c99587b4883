/*
 * Script function queryOpenApi that sends a paged query to an OpenAPI URL through the SDK and
 * returns the result converted into fastjson objects.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/*
 * 调用查询OpenApi
 *
 */
public class QueryOpenApi implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // The argument count must be exactly four, in the order url, params map, page size and
        // page number. Any other count throws before the SDK is called.
        if (args == null || args.length != 4) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("queryOpenApi(apiUrl, data, pageSize, pageNo)函数要求入参个数为4，当前参数个数为：%s",
                            "QueryOpenApi_1", "isc-iscb-platform-core", new Object[0]),
                    args != null ? args.length : 0));
        }
        String apiUrl = D.s(args[0]);
        Map<String, Object> params = (Map<String, Object>) args[1];
        int pageSize = D.i(args[2]);
        int pageNo = D.i(args[3]);
        return (JSON.toJSON(OpenApiSdkUtil.query(apiUrl, params, pageSize, pageNo)));
    }

    @Override
    public String name() {
        return "queryOpenApi";
    }
}
