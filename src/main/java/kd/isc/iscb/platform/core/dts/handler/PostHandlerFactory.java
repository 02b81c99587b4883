/*
 * Maps entity names to the class name of the post handler applied to imported records. It stores
 * names, not instances, so each caller creates the handler itself. The table is filled once in a
 * static block, then read through getHandler or exposed whole through getHandlers.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.HashMap;
import java.util.Map;

public class PostHandlerFactory {
    /**
     * Several entity names share one handler class. The eight isc_apic_* entries from
     * isc_apic_by_dc_schema through isc_apic_by_vc all use ConvertAPIPostHandler, and the three
     * isc_call_api_by_* kinds all use APISchemaPostHandler.
     */
    private static Map<String, String> handlerMap = new HashMap<String, String>();

    static {
        handlerMap.put("isc_sysconn", SysConnectionPostHandler.class.getName());
        handlerMap.put("isc_data_copy_trigger", DataCopyTriggerPostHandler.class.getName());
        handlerMap.put("isc_mq_bill_data_sub", BillDataSubscribePostHandler.class.getName());
        handlerMap.put("isc_mq_bill_data_pub", BillDataPublishPostHandler.class.getName());
        handlerMap.put("isc_mq_publisher", MessagePubPostHandler.class.getName());
        handlerMap.put("isc_mq_subscriber", MessageSubPostHandler.class.getName());
        handlerMap.put("isc_mq_server", ServerPostHandler.class.getName());
        handlerMap.put("isc_dataset_schema", DataSetSchemaPostHandler.class.getName());
        handlerMap.put("isc_data_copy", DataCopySchemaPostHandler.class.getName());
        handlerMap.put("isc_service_flow", ServiceFlowPostHandler.class.getName());
        handlerMap.put("isc_apic_by_dc_schema", ConvertAPIPostHandler.class.getName());
        handlerMap.put("isc_apic_by_dc_trigger", ConvertAPIPostHandler.class.getName());
        handlerMap.put("isc_apic_by_meta_schema", ConvertAPIPostHandler.class.getName());
        handlerMap.put("isc_apic_for_external_api", ConvertAPIPostHandler.class.getName());
        handlerMap.put("isc_apic_script", ConvertAPIPostHandler.class.getName());
        handlerMap.put("isc_apic_webapi", ConvertAPIPostHandler.class.getName());
        handlerMap.put("isc_apic_by_sf", ConvertAPIPostHandler.class.getName());
        handlerMap.put("isc_apic_by_vc", ConvertAPIPostHandler.class.getName());
        handlerMap.put("isc_call_api_by_evt", APISchemaPostHandler.class.getName());
        handlerMap.put("isc_call_api_by_mq", APISchemaPostHandler.class.getName());
        handlerMap.put("isc_call_api_by_timer", APISchemaPostHandler.class.getName());
        // isc_apic_mservice is the isc_apic_* entry with its own handler rather than
        // ConvertAPIPostHandler.
        handlerMap.put("isc_apic_mservice", MicroServiceApiPostHandler.class.getName());
        handlerMap.put("isc_connection_type", DataLinkTypePostHandler.class.getName());

        handlerMap.put("isc_export_file_trigger", ExportFileTriggerPostHandler.class.getName());
        handlerMap.put("isc_import_file_trigger", ImportFileTriggerPostHandler.class.getName());
        handlerMap.put("isc_solution_center", SolutionCenterPostHandler.class.getName());
        handlerMap.put("isc_solution_center_m", SolutionCenterPostHandler.class.getName());
        // isc_connection_type_x, isc_cn_config and isc_apic_script_x share
        // ExternalCnConfigPostHandler, while isc_data_source_x has a handler of its own.
        handlerMap.put("isc_connection_type_x", ExternalCnConfigPostHandler.class.getName());
        handlerMap.put("isc_cn_config", ExternalCnConfigPostHandler.class.getName());
        handlerMap.put("isc_data_source_x", ExternalDataSourcePoshHandler.class.getName());
        handlerMap.put("isc_apic_script_x", ExternalCnConfigPostHandler.class.getName());
        handlerMap.put("dbc_table_copy", TableCopyPostHandler.class.getName());
    }

    public static Map<String, String> getHandlers() {
        // Returns the map itself, not a copy, so changes a caller makes are seen by every later
        // getHandler lookup.
        return handlerMap;
    }

    public static String getHandler(String entityName) {
        // Returns null for an entity name that has no registered handler.
        return handlerMap.getOrDefault(entityName, null);
    }
}
