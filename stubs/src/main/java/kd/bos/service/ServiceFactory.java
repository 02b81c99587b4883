package kd.bos.service;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的平台微服务工厂 kd.bos.service.ServiceFactory。
 * serviceMap 登记“服务名 -> 实现类名”（集成云的 ServiceInfo 也反射读取它）；getService 交出实现类的单例。
 */
public class ServiceFactory {

    private static final Map<String, String> serviceMap = new HashMap<String, String>();
    private static final Map<String, Object> instances = new ConcurrentHashMap<String, Object>();

    static {
        serviceMap.put("ScheduleManager", "kd.bos.schedule.executor.LocalScheduleManager");
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }

    public static Object getService(String serviceName) {
        Object s = instances.get(serviceName);
        if (s != null) {
            return s;
        }
        String impl = serviceMap.get(serviceName);
        if (impl == null) {
            throw new KDException(new ErrorCode("bos.serviceNotFound", "找不到微服务：%s"), serviceName);
        }
        synchronized (instances) {
            s = instances.get(serviceName);
            if (s == null) {
                try {
                    s = Class.forName(impl).newInstance();
                } catch (Exception e) {
                    throw new KDException(e, new ErrorCode("bos.serviceCreateFailed", "创建微服务 %s（%s）失败"), serviceName, impl);
                }
                instances.put(serviceName, s);
            }
        }
        return s;
    }
}
