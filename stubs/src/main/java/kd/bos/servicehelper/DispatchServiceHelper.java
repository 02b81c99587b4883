/*
 * Service calls run in the calling thread by Java reflection, on a new instance of the
 * implementation class unless the method is static, and the same argument objects are passed
 * through. The host instead dispatches them as microservice calls, which may run in another
 * process.
 */
package kd.bos.servicehelper;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.lookup.ServiceLookup;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的微服务调用 kd.bos.servicehelper.DispatchServiceHelper。
 * 平台服务查 kd.bos.service.ServiceFactory 的 serviceMap，业务服务查 kd.{云}.{应用}.servicehelper.ServiceFactory 的 serviceMap，
 * 找到实现类后按方法名和参数反射调用；找不到服务或方法时抛 KDException，与宿主一样。
 */
public class DispatchServiceHelper {

    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invoke("kd.bos.service.ServiceFactory", serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String factory = String.format("kd.%s.%s.servicehelper.ServiceFactory", cloudId, ServiceLookup.getServiceAppId(appId));
        return invoke(factory, serviceName, methodName, params);
    }

    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("bos".equals(cloudId)) {
            return invokeBOSService(appId, serviceName, methodName, params);
        }
        return invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    private static Object invoke(String factoryName, String serviceName, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        String impl = lookup(factoryName, serviceName);
        if (impl == null) {
            throw new KDException(new ErrorCode("bos.serviceNotFound", "找不到微服务：%s（%s）"), serviceName, factoryName);
        }
        try {
            Class<?> cls = Class.forName(impl);
            Method method = findMethod(cls, methodName, args);
            if (method == null) {
                throw new KDException(new ErrorCode("bos.serviceMethodNotFound", "微服务 %s 没有方法 %s（%s 个参数）"),
                        serviceName, methodName, args.length);
            }
            method.setAccessible(true);
            Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null : cls.newInstance();
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            throw new KDException(t, new ErrorCode("bos.serviceInvokeFailed", "调用微服务 %s.%s 失败：%s"), serviceName, methodName, t);
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("bos.serviceInvokeFailed", "调用微服务 %s.%s 失败：%s"), serviceName, methodName, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static String lookup(String factoryName, String serviceName) {
        try {
            Field f = Class.forName(factoryName).getDeclaredField("serviceMap");
            f.setAccessible(true);
            Map<String, String> map = (Map<String, String>) f.get(null);
            return map == null ? null : map.get(serviceName);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Method findMethod(Class<?> cls, String name, Object[] args) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        return MethodType.methodType(t).wrap().returnType(); // 基本类型对应的包装类
    }
}
