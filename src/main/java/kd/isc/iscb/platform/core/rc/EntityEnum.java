/*
 * Maps each checked entity code to its physical table name. Constant names are written exactly as
 * the lower-case entity codes, so valueOf on an entity string finds its table. A code that is not
 * listed makes valueOf throw IllegalArgumentException.
 */
package kd.isc.iscb.platform.core.rc;

/**
 * 检测项所检测的实体及其物理表（用于统计资源总数）
 */
public enum EntityEnum {
    isc_database_link("t_isc_database_link"),
    isc_data_source("t_isc_datasource"),
    isc_link_notification("t_isc_link_notification"),
    isc_data_copy("t_iscb_data_copy"),
    isc_data_copy_trigger("t_isc_data_copy_trigger"),
    isc_data_copy_execution("t_isc_data_copy_execution"),
    isc_data_copy_exec_log("t_isc_data_copy_exec_log"),
    isc_message_notification("t_isc_msg_notification"),
    isc_apic_by_dc_schema("t_iscb_apic_by_dc_schema"),
    isc_apic_by_dc_trigger("t_iscb_apic_by_dc_trigger"),
    isc_apic_by_meta_schema("t_iscb_apic_by_meta_data"),
    isc_apic_by_sf("t_iscb_apic_by_sf"),
    isc_apic_script("t_iscb_apic_script"),
    isc_apic_by_vc("t_iscb_apic_by_vc"),
    isc_apic_log("t_iscb_apic_log"),
    isc_mq_server("t_iscb_mq_server"),
    isc_service_flow("t_isc_service_flow"),
    isc_license_info("t_isc_lic_resource"),
    isc_app_params("t_isc_app_params");

    /**
     * Fixed per constant at declaration; the enum offers no way to change it afterwards.
     */
    private final String tableName;

    EntityEnum(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }
}
