/*
 * Script function that takes a service URL plus parameters and delegates the call to
 * SelfConnectionFactory.invokeService.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;
import java.util.List;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 invokeMicroService2(服务URL, 参数列表) 或 invokeMicroService2(服务URL, 参数1, 参数2, ...)：
 * 服务URL 为 mservice://[cloudId.]appId.serviceName.methodName（ISV 服务为 xxx@isv.appId.serviceName.methodName）。
 */
public class MicroServiceInvoker2 implements NativeFunction {

    @Override
    public String name() {
        return "invokeMicroService2";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length < 1 || D.s(args[0]) == null) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "invokeMicroService2 的第一个参数应为服务URL，如 mservice://cloudId.appId.serviceName.methodName",
                    "MicroServiceInvoker2_0", "isc-iscb-platform-core"));
        }
        // With exactly two arguments, a List or array second argument is spread into the
        // parameters, so ("url", [a, b]) and ("url", a, b) both send a and b; a single list
        // therefore can never be sent as one parameter, and ("url") alone sends none.
        Object[] params;
        if (args.length == 2 && args[1] instanceof List) {
            params = ((List<?>) args[1]).toArray();
        } else if (args.length == 2 && args[1] instanceof Object[]) {
            params = (Object[]) args[1];
        } else {
            params = Arrays.copyOfRange(args, 1, args.length);
        }
        return SelfConnectionFactory.invokeService(D.s(args[0]), params);
    }
}
