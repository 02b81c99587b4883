package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** 替身：代替金蝶苍穹宿主（Kingdee Cosmic host）的 kd.bos.dataentity.TypesContainer，按类名加载类并缓存，可取单例实例。 */
public class TypesContainer {
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    public static Class<?> getOrRegister(String className) {
        Class<?> c = TYPES.get(className);
        if (c == null) {
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                c = Class.forName(className, true, cl != null ? cl : TypesContainer.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("class not found: " + className, e);
            }
            TYPES.put(className, c);
        }
        return c;
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        Object o = INSTANCES.get(className);
        if (o == null) {
            try {
                o = getOrRegister(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create instance of " + className, e);
            }
            Object old = INSTANCES.putIfAbsent(className, o);
            if (old != null) {
                o = old;
            }
        }
        return o;
    }
}
