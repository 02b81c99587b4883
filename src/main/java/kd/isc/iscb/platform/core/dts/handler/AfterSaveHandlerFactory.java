/*
 * Maps entity names to the handler that runs after an imported record is saved. A static block
 * first fills a shared map with built-in handlers. It then reads a properties file from the
 * classpath, whose keys are entity names and whose values are handler class names, and creates
 * each handler by reflection. Callers look up a handler with get, which returns null for a name
 * with no entry.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.handler.export.ExportHandlerFactory;
import kd.isc.iscb.platform.core.dts.handler.iscx.DataFlowTriggerAfterSaveHandler;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public class AfterSaveHandlerFactory {
	private static Map<String, AfterSaveHandler> factory = new HashMap<>();
	static {
		factory.put("isc_data_copy", new DataCopySchemaAfterSaveHandler());
		factory.put("isc_data_copy_trigger", new DataCopyTriggerAfterSaveHandler());
		factory.put("isc_service_flow", new ServiceFlowAfterSaveHandler());
		factory.put("isc_call_api_by_evt", new APISchemaAfterSaveHandler());
		factory.put("iscx_data_flow_trigger", new DataFlowTriggerAfterSaveHandler());
		// This runs after the built-ins are registered, so a file entry with the same key replaces
		// the built-in handler.
		initHandlerByPropertiesFile();
	}
	
	private static void initHandlerByPropertiesFile() {
		InputStream in = ExportHandlerFactory.class.getClassLoader().getResourceAsStream("iscb/dts/import/import_after_save_handler.properties");
		try {
			// A missing resource is not treated as an error, and only the built-in handlers stay
			// registered.
			if (in != null) {
				Properties properties = new Properties();
				properties.load(in);
				registerHandlers(properties);
			}
		} catch (Throwable e) {
			// Any failure while reading the file is logged and swallowed, so class initialisation
			// still completes with whatever was registered before the failure.
			LogFactory.getLog(AfterSaveHandlerFactory.class).warn("init after save handlers error :", e);
		} finally {
			DbUtil.close(in);
		}
	}

	private static void registerHandlers(Properties properties) {
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			String className = D.s(entry.getValue());
			if (className != null) {
				try {
					// Each class is handled on its own. One that cannot be created, or is not an
					// AfterSaveHandler, is logged and skipped, and the remaining entries are still
					// registered.
					AfterSaveHandler handler = (AfterSaveHandler) ReflectionUtil.newInstance(className);
					factory.put(D.s(entry.getKey()), handler);
				}catch (Throwable e) {
					LogFactory.getLog(AfterSaveHandlerFactory.class).warn("initialize after save handler class error ："+className, e);
				}
			}
		}
	}
	
	public static AfterSaveHandler get(String key) {
		return factory.get(key);
	}
}
