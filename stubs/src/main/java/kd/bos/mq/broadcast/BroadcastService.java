package kd.bos.mq.broadcast;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的集群广播 kd.bos.mq.broadcast.BroadcastService。
 * 宿主把消息发给集群每个节点，由各节点调用指定类的静态方法；此处只有本节点，即在调用线程里按名字找到该静态方法并调用。
 * 接收方出错只记日志，不传回发送方（与宿主一致）。
 */
public class BroadcastService {

    private static final Log log = LogFactory.getLog(BroadcastService.class);

    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> cls = Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : BroadcastService.class.getClassLoader());
            Method method = findMethod(cls, methodName, args);
            if (method == null) {
                log.error("广播消息[" + appId + "] 找不到静态方法 " + className + "." + methodName + "，参数个数 " + args.length);
                return;
            }
            method.setAccessible(true);
            method.invoke(null, args);
        } catch (InvocationTargetException e) {
            log.error("广播消息[" + appId + "] 执行 " + className + "." + methodName + " 失败", e.getCause());
        } catch (Exception e) {
            log.error("广播消息[" + appId + "] 执行 " + className + "." + methodName + " 失败", e);
        }
    }

    private static Method findMethod(Class<?> cls, String name, Object[] args) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
                    return m;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = wrap(types[i]);
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> t) {
        return MethodType.methodType(t).wrap().returnType(); // 基本类型对应的包装类
    }
}
