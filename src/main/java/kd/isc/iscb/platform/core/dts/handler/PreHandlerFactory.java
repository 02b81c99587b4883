/*
 * Maps entity names to the pre-handler used when their records are imported. The map is built once
 * in a static block, and get returns null for a name with no handler.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.dts.handler.iscx.DataFlowResourcePreHandler;
import kd.isc.iscb.platform.core.dts.handler.iscx.DataFlowTriggerPreHandler;

public class PreHandlerFactory {
	/**
	 * Each handler is created once and reused by every later get, so it is shared across imports.
	 */
	private static Map<String, PreHandler> factory = new HashMap<String, PreHandler>();
	static {
		factory.put("isc_metadata_schema", new MetaSchemaPreHandler());
		// The three isc_call_api_by_* kinds each get their own ApiSchemaPreHandler instance rather
		// than sharing one.
		factory.put("isc_call_api_by_evt", new ApiSchemaPreHandler());
		factory.put("isc_call_api_by_mq", new ApiSchemaPreHandler());
		factory.put("isc_call_api_by_timer", new ApiSchemaPreHandler());
		factory.put("isc_service_flow", new ServiceFlowPreHandler());
		factory.put("isc_data_copy", new DataCopySchemaPreHandler());
		factory.put("isc_data_copy_trigger", new DataCopyTriggerPreHandler());
		factory.put("isc_data_source", new DataSourcePreHandler());
		factory.put("dbc_table_copy", new TableCopyPreHandler());
		factory.put("dbc_database", new DbcDatabasePreHandler());
		factory.put("iscx_data_flow_trigger", new DataFlowTriggerPreHandler());
		factory.put("iscx_resource", new DataFlowResourcePreHandler());
	}
	
	public static PreHandler get(String key) {
		return factory.get(key);
	}
}
