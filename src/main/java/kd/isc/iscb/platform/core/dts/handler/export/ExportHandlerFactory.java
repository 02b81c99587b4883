/*
 * Maps entity names to export plug-ins. The map is filled once, when the class loads, from the
 * class names listed as values in a properties resource on the classpath. Each class is created by
 * reflection and registered under the entity name it reports. Lookups for an unregistered entity
 * get a fresh default handler that adds no extra references and excludes no fields.
 */
package kd.isc.iscb.platform.core.dts.handler.export;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

/**
 * 导出插件工厂
 */
public class ExportHandlerFactory {
    /**
     * Filled only during static initialisation; the class does no locking, so later changes would
     * be unguarded.
     */
    private static Map<String, ExportHandler> handlerMap = new HashMap<>();

    static {
        // Catching Throwable lets class loading succeed even if the resource cannot be read. The
        // map then keeps whatever was registered before the failure, and every other entity falls
        // back to the default handler.
        try {
            initHandlerMap();
        } catch (Throwable e) {
            LogFactory.getLog(ExportHandlerFactory.class).warn("init export hanlders error :", e);
        }
    }

    private static void initHandlerMap() throws IOException {

        // A missing resource gives null and leaves the map empty; the stream is closed in either
        // case.
        InputStream in = ExportHandlerFactory.class.getClassLoader().getResourceAsStream("iscb/dts/export/export_handler.properties");
        try {
            if (in != null) {
                Properties properties = new Properties();
                properties.load(in);
                registerExportHandlers(properties);
            }
        } finally {
            DbUtil.close(in);
        }
    }

    private static void registerExportHandlers(Properties properties) {
        // Only the values are used; keys are ignored. Iteration follows the properties' hash
        // order, so when two classes report the same entity name, file order does not decide which
        // one stays in the map.
        for (Object value : properties.values()) {
            String className = D.s(value);
            if (className != null) {
                try {
                    ExportHandler handler = ReflectionUtil.newInstance(className);
                    // A class that cannot be created or cast is logged and skipped, so one bad
                    // entry does not stop the others.
                    handlerMap.put(handler.getEntityName(), handler);
                } catch (Throwable e) {
                    LogFactory.getLog(ExportHandlerFactory.class).warn("initialize export handler class error ：" + className,
                            e);
                }
            }
        }
    }

    /**
     * 根据具体实体获取对应的导出插件
     * 根据entityName 获取导出插件 ExportHandler， 如果一个都获取不到，则返回默认处理类 DefaultHandler
     */
    public static ExportHandler getHandler(String entityName) {
        ExportHandler exportHandler = handlerMap.get(entityName);
        // A new default instance is built on every miss rather than cached.
        return exportHandler != null ? exportHandler : new DefaultHandler(entityName);
    }

    private static void clear() {
        handlerMap.clear();
    }

    /**
     * 默认的导出插件
     */
    final static class DefaultHandler implements ExportHandler {
        private String entityName;

        public DefaultHandler(String entityName) {
            this.entityName = entityName;
        }

        @Override
        public String getEntityName() {
            return entityName;
        }

        /**
         * 默认的引用为空
         */
        @Override
        public List<DynamicObject> getInDirectRefs(DynamicObject obj) {
            // Callers of the default handler get null here, not an empty list.
            return null;
        }
    }
}
