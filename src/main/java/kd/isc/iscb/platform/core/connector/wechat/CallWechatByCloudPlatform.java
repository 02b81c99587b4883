package kd.isc.iscb.platform.core.connector.wechat;

import javax.script.ScriptContext;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.misc.HttpAccess;

public class CallWechatByCloudPlatform implements NativeFunction {
    private static final HttpAccess httpAccess = new HttpAccess();

    public String name() {
        return "callWechatByCloudPlatform";
    }

    public Object call(ScriptContext ctx, Object[] args) {
        String url = D.s(args[0]);
        if (url == null || url.length() < 8) {
            throw new IscBizException(ResManager.loadKDString("调用callWechatByCloudPlatform函数传入了非法的url",
                    "CallWechatByCloudPlatform_0", "isc-iscb-platform-core", new Object[0]));
        }

        String pre = url.substring(0, 8).toLowerCase();
        if (!pre.startsWith("http://") && !pre.startsWith("https://")) {
            throw new IscBizException("调用callWechatByCloudPlatform函数传入了非法的url,请以https://或http://开头");
        }
        return callService(ctx, args);
    }

    private Object callService(ScriptContext ctx, Object[] args) {
        String clientId = D.s(System.getProperty("clientId"));
        // A missing clientId falls back to a fixed default, whereas a missing clientSecret is an
        // error.
        if (clientId == null) {
            clientId = "YOUR_CLIENT_ID";
        }
        String client_secret = D.s(System.getProperty("clientSecret"));
        if (client_secret == null) {
            throw new IscBizException(ResManager.loadKDString(
                    "callWechatByCloudPlatform函数需要访问云平台，访问云平台所需要的MC参数配置不完整,请检查MC配置。",
                    "CallWechatByCloudPlatform_1", "isc-iscb-platform-core", new Object[0]));
        }

        // Overwrites args[0] in the caller's array. The remaining arguments reach HttpAccess
        // unchanged.
        args[0] = D.s(args[0]) + "?client_id=" + clientId + "&client_secret=" + client_secret;

        return httpAccess.call(ctx, args);
    }
}
