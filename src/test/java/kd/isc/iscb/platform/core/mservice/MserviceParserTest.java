/*
 * Tests registering microservices from a factory class whose static map links service names to
 * implementation classes. MserviceParser inspects each public method of DemoServiceImpl and saves
 * one isc_apic_mservice record for each method it can translate, with input and output types. A
 * second run ignores methods already registered. A missing factory class fails, and an isv factory
 * whose name does not end in ServiceFactory is refused without saving anything.
 */
package kd.isc.iscb.platform.core.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.HostTestBase;

/**
 * 从微服务工厂登记微服务：可译类型的方法各登记一个（输入输出类型），已登记的忽略；不合法的工厂报错。
 */
public class MserviceParserTest extends HostTestBase {

    /**
     * The nanoTime suffix makes the service and record numbers unique per run, so the first
     * registration is really new.
     */
    static final String SERVICE = "T6DemoService" + System.nanoTime();

    /** 业务微服务工厂：静态 Map 里是服务名到实现类 */
    public static class ServiceFactory {
        /**
         * Maps the service name to the implementation class name read by the parser.
         */
        static final Map<String, String> serviceMap = new HashMap<String, String>();
        static {
            serviceMap.put(SERVICE, DemoServiceImpl.class.getName());
        }
    }

    /** 另一工厂，其服务尚未登记 */
    public static class OtherFactory {
        /**
         * This factory is refused, so the "X" service in this map is never registered.
         */
        static final Map<String, String> services = new HashMap<String, String>();
        static {
            services.put(SERVICE + "X", DemoServiceImpl.class.getName());
        }
    }

    /**
     * Of its four methods, hello, info and ping can be translated. unsupported returns a File,
     * which cannot.
     */
    public static class DemoServiceImpl {
        public String hello(String name, int times) {
            return name + times;
        }

        public Map<String, Object> info(long id) {
            return null;
        }

        public void ping() {
        }

        public File unsupported(String path) {
            return null;
        }
    }

    /**
     * Records are numbered service name, underscore, method name. Returns null when none exists.
     */
    static DynamicObject load(String method) {
        return BusinessDataServiceHelper.loadSingle("isc_apic_mservice",
                new QFilter[] {new QFilter("number", "=", SERVICE + "_" + method)});
    }

    @Test
    public void registersTranslatableMethodsOnce() {
        Result r = MserviceParser.parseAndSave("biz", null, ServiceFactory.class.getName());
        assertTrue(r.isSuccess(), String.valueOf(r.getError()));
        // Three of the four methods are counted and all three are saved.
        assertEquals(3, r.getTotal());
        assertEquals(3, r.getSuccessCount());

        DynamicObject hello = load("hello");
        assertEquals(SERVICE, hello.getString("service_name"));
        assertEquals("biz", hello.getString("service_type"));
        assertEquals("isc", hello.getString("cloudid"));
        assertEquals("iscb", hello.getString("appid"));
        // Inputs keep parameter order: String name, then int times.
        assertEquals("string", hello.getDynamicObjectCollection("inputs").get(0).getString("input_data_type"));
        assertEquals("int", hello.getDynamicObjectCollection("inputs").get(1).getString("input_data_type"));
        assertEquals("string", hello.getDynamicObjectCollection("outputs").get(0).getString("output_data_type"));
        // A Map return type is recorded as STRUCT.
        assertEquals("STRUCT", load("info").getDynamicObjectCollection("outputs").get(0).getString("output_data_type"));
        // A void method gets no output entry.
        assertTrue(load("ping").getDynamicObjectCollection("outputs").isEmpty());
        assertEquals(null, load("unsupported"));

        // Repeating the same factory ignores all three existing records and saves none.
        Result again = MserviceParser.parseAndSave("biz", null, ServiceFactory.class.getName());
        assertEquals(3, again.getIgnoreCount());
        assertEquals(0, again.getSuccessCount());
    }

    @Test
    public void invalidFactoriesFail() {
        // No such class exists, so parsing fails.
        Result missing = MserviceParser.parseAndSave("biz", null, "kd.t6.no.servicehelper.ServiceFactory");
        assertFalse(missing.isSuccess());
        Result badIsv = MserviceParser.parseAndSave("isv", "app", OtherFactory.class.getName());
        assertFalse(badIsv.isSuccess());
        assertTrue(badIsv.getError().getMessage().contains("ServiceFactory结尾"), badIsv.getError().getMessage());
        // Nothing from the refused factory is saved.
        assertEquals(null, BusinessDataServiceHelper.loadSingle("isc_apic_mservice",
                new QFilter[] {new QFilter("number", "=", SERVICE + "X_hello")}));
    }
}
