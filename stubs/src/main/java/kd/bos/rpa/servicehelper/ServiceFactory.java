package kd.bos.rpa.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）RPA 应用的微服务工厂 kd.bos.rpa.servicehelper.ServiceFactory。
 * serviceMap 登记“服务名 -> 实现类名”，由 DispatchServiceHelper.invokeBizService("bos", "rpa", ...) 查找。
 */
public class ServiceFactory {

    private static final Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        serviceMap.put("RpaTaskService", RpaTaskService.class.getName());
    }
}
