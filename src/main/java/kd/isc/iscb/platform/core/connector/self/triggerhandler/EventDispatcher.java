/*
 * Maps trigger type strings to TriggerHandler instances and routes event data to them. The map is
 * filled once, in the static block, from the classpath resource iscb/event_handler.properties,
 * where each key is a type and each value is a handler class name. If that resource is absent, no
 * handler is registered. dispatch first turns the data into a list, then looks up the handler by
 * type and returns whatever the handler returns.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class EventDispatcher {
    private static final Log log = LogFactory.getLog(EventDispatcher.class);

    /**
     * Written only during static initialization, and a type maps to at most one handler.
     */
    private static Map<String, TriggerHandler> eventHandlers = new HashMap<>(8);

    static {
        //初始化外部事件处理类
        try {
            InputStream in = JobEngine.class.getClassLoader().getResourceAsStream("iscb/event_handler.properties");
            try {
                if (in != null) {
                    Properties properties = new Properties();
                    properties.load(in);
                    registerExternalEventHandlers(properties);
                }
            } finally {
                // The stream is closed even if loading or registering throws. Any failure is only
                // logged, so the class still initializes with the handlers registered so far.
                DbUtil.close(in);
            }
        } catch (Throwable e) {
            log.warn("初始化外部事件处理类失败：", e);
        }
    }

    private static void registerExternalEventHandlers(Properties properties) {
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            String type = D.s(entry.getKey());
            String className = D.s(entry.getValue());
            if (type != null && className != null) {
                innerRegister(type, className);
            }
        }
    }

    private static void innerRegister(String type, String className) {
        try {
            // The throw is caught just below, so a duplicate type is logged and skipped, and the
            // first handler stays.
            if (eventHandlers.containsKey(type)) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("任务类型（%s）已注册！", "EventDispatcher_5", "isc-iscb-platform-core", new Object[0]), type));
            }
            // The class must be creatable by ReflectionUtil and must be a TriggerHandler;
            // otherwise the entry is logged and skipped.
            TriggerHandler triggerHandler = (TriggerHandler) ReflectionUtil.newInstance(className);
            // 注册任务，以便在接收到相应事件时候进行处理
            eventHandlers.put(type, triggerHandler);
        } catch (Throwable e) {
            log.warn("注册事件处理类【" + className + "】失败：", e);
        }
    }

    public static Object dispatch(String trigger_type, long trigger_id, Object data) {
        // Data is checked before the type lookup, so null or unsupported data fails even for an
        // unknown type.
        List<?> list = wrapList(data);
        TriggerHandler triggerHandler = eventHandlers.get(trigger_type);
        if (triggerHandler != null) {
            return triggerHandler.handle(trigger_id, list);
        }
        throw new UnsupportedOperationException("TODO-trigger_type=" + trigger_type);
    }

    private static List<?> wrapList(Object data) {
        if (data == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("事件数据不允许为空", "EventDispatcher_2", "isc-iscb-platform-core", new Object[0]));
        }
        // Example: a Map becomes a one-element list, a List is passed on as the same object, and a
        // Set of two maps is copied into a new two-element ArrayList.
        if (data instanceof Map) {
            return Collections.singletonList(data);
        }
        if (data instanceof List) {
            return (List<?>) data;
        }
        if (data instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) data);
        }
        throw new IllegalArgumentException(String.format(ResManager.loadKDString("事件数据仅支持Map或List类型，当前数据类型：%1$s，数据值：%2$s", "EventDispatcher_6", "isc-iscb-platform-core", new Object[0]), data.getClass(), data));
    }

    private void clear() {
        eventHandlers.clear();
    }
}
