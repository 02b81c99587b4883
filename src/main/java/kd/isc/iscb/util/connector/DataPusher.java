/*
 * Hands a batch of rows for one trigger of one hub to an implementation over a caller-supplied
 * JDBC connection; the trigger id is a String here although the binding tables and EachTriggerInfo
 * hold it as a long.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.Collection;
import java.util.Map;

/**
 * 把事件队列中的数据推送给触发方案
 */
public interface DataPusher {

	void push(Connection cn, String isc_hub, String trigger_type, String trigger_id,
			Collection<Map<String, Object>> values);
}
