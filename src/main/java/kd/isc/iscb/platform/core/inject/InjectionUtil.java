/*
 * Reads the classpath file iscb/inject/inject_services.properties once, when the class is first
 * loaded, and builds a map from interface class to one implementation instance. Each property key
 * names an interface and its value names the implementation class. The entries go through
 * registerServices and then registerService. After loading, callers look up the instance with
 * getService; no other code shown here adds to the map.
 */
package kd.isc.iscb.platform.core.inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class InjectionUtil {

    private static Log logger = LogFactory.getLog(InjectionUtil.class);
    /**
     * Only the static initializer fills this map; getService only reads it. Each value is the
     * single instance created for its interface.
     */
    private static Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

    static {
        // Any failure is logged instead of thrown, so the class still loads, with whatever
        // services were registered before the error.
        try {
            initServices();
        } catch (Throwable e) {
            logger.warn("load inject services error", e);
        }
    }

    private static void initServices() throws IOException {
        InputStream in = InjectionUtil.class.getClassLoader().getResourceAsStream("iscb/inject/inject_services.properties");
        try {
            // A missing resource is not an error: the map stays empty and every getService call
            // throws.
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                registerServices(properties);
            }
        } finally {
            DbUtil.close(in);
        }
    }

    private static void registerServices(Properties properties) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String interfaceName = D.s(entry.getKey());
            String serviceImplName = D.s(entry.getValue());
            // Entries whose key or value comes back null from the conversion are skipped rather
            // than registered.
            if (interfaceName != null && serviceImplName != null) {
                registerService(interfaceName, serviceImplName);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void registerService(String interfaceName, String serviceImplName) {
        try {
            Class<?> interfaceClass = ReflectionUtil.getClass(interfaceName);
            // A bad class name or a failing constructor drops only this entry. If two keys resolve
            // to the same class, the entry iterated last wins.
            services.put(interfaceClass, ReflectionUtil.newInstance(serviceImplName));
        } catch (Throwable e) {
            logger.warn("register interface【" + interfaceName + "】" + ", serviceImpl【" + serviceImplName + "】caught exception:", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> interfaceClass) {
        Object o = services.get(interfaceClass);
        if (o != null) {
            return (T) o;
        }
        // This is the only failure path for callers; a missing service is reported when the
        // service is requested, not at load time.
        throw new IscBizException("cannot find interface【" + interfaceClass.getName() + "】 's implementation , please check iscb/inject/inject_service.properties file.");
    }

}
