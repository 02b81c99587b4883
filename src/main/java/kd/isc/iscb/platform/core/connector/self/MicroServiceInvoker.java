/*
 * Script function that calls a business microservice named by four leading string arguments and
 * passes any remaining arguments through as the service's parameters.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 脚本函数 invokeMicroService(cloudId, appId, serviceName, methodName, 参数1, 参数2, ...)：调用苍穹业务微服务。
 */
public class MicroServiceInvoker implements NativeFunction {

    @Override
    public String name() {
        return "invokeMicroService";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length < 4) {
            throw new IllegalArgumentException(ResManager.loadKDString(
                    "invokeMicroService 的参数应为：cloudId, appId, serviceName, methodName, 参数...",
                    "MicroServiceInvoker_0", "isc-iscb-platform-core"));
        }
        // Arguments after the fourth become the parameters: six arguments give two, and exactly
        // four give an empty array.
        Object[] params = Arrays.copyOfRange(args, 4, args.length);
        return DispatchServiceHelper.invokeBizService(D.s(args[0]), D.s(args[1]), D.s(args[2]), D.s(args[3]),
                params);
    }
}
