/*
 * String keys for trigger and entity types, mixed into the cron job classes and CronJobUtil by
 * implementing the interface.
 */
package kd.isc.iscb.platform.core.startjob;

public interface Const {

	// 定时触发API
	String ISC_CALL_API_BY_TIMER = "isc_call_api_by_timer";
	// 配置定时任务
	String ISC_DATA_COPY_TRIGGER = "isc_data_copy_trigger";
	// 定时任务流程
	String ISC_SERVICE_FLOW = "isc_service_flow";
	// 数据复制
	String DBC_TABLE_COPY = "dbc_table_copy";

}
