/*
 * Maps the service name GreetService to the nested implementation's class name in a static map
 * filled at class load. greet prefixes "hello ", and repeat concatenates the name times times, so
 * ("ab", 3) gives "ababab".
 */
package kd.t4.demo.servicehelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 测试用业务应用（云 t4，应用 demo）的微服务工厂：宿主按 kd.{云}.{应用}.servicehelper.ServiceFactory 的 serviceMap 找实现类。
 */
public class ServiceFactory {
    private static final Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        serviceMap.put("GreetService", GreetServiceImpl.class.getName());
    }

    public static class GreetServiceImpl {
        public String greet(String name) {
            return "hello " + name;
        }

        public String repeat(String name, Integer times) {
            StringBuilder sb = new StringBuilder();
            // times is unboxed here, so null throws NullPointerException, and zero or a negative
            // value gives an empty string.
            for (int i = 0; i < times; i++) {
                sb.append(name);
            }
            return sb.toString();
        }
    }
}
