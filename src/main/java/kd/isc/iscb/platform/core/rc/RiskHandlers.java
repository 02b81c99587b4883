/*
 * Lazily builds one RiskHandler per risk item number and keeps it in a static map for reuse. On a
 * cache miss it looks the item up through Util.getRiskItem, loads the class named by its handler
 * through reflection, and stores the new instance.
 */
package kd.isc.iscb.platform.core.rc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 按风险项编码取风险处理器（实现类名配置在风险项的 handler 上），实例缓存复用
 */
public class RiskHandlers {
    private static final Map<String, RiskHandler> handlers = new ConcurrentHashMap<String, RiskHandler>();

    private RiskHandlers() {
    }

    public static RiskHandler getHandler(String number) {
        RiskHandler handler = handlers.get(number);
        if (handler == null) {
            handler = create(Util.getRiskItem(number));
            handlers.put(number, handler);
        }
        return handler;
    }

    private static RiskHandler create(RiskItem riskItem) {
        String className = riskItem.getHandler();
        try {
            // Needs a public no-argument constructor. Any failure here (class not found, null
            // name, wrong type, instantiation error) is wrapped in an IscBizException that names
            // the item number and the class.
            return (RiskHandler) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("风险项（%1$s）的处理器（%2$s）无法创建。", "RiskHandlers_0", "isc-iscb-platform-core"),
                    riskItem.getNumber(), className), e);
        }
    }
}
