/*
 * Script function invokeOperation that sends params, and optional headers, to an OpenAPI operation
 * URL through the SDK and returns the reply converted into fastjson objects.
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
 * 调用OpenApi操作
 *
 */
public class InvokeOperation implements NativeFunction {

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Two arguments are the minimum. When a third is given it becomes the header map;
        // otherwise the header stays null, and further arguments are not read.
        if (args == null || args.length < 2) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("OpenAPI.invokeOperation函数要求入参个数为2或3，当前参数个数为：%s", "InvokeOperation_1",
                            "isc-iscb-platform-core", new Object[0]),
                    args != null ? args.length : 0));
        }
        String apiUrl = D.s(args[0]);
        // A params or header argument that is not a map fails here with a ClassCastException.
        Map<String, Object> params = (Map<String, Object>) args[1];
        Map<String, String> header = null;
        if (args.length > 2) {
            header = (Map<String, String>) args[2];
        }
        return (JSON.toJSON(OpenApiSdkUtil.invoke(apiUrl, params, header)));
    }

    @Override
    public String name() {
        return "invokeOperation";
    }
}
