/*
 * Writes each target row by passing it to the target system's configured data handler. The outcome
 * is written back into the row as $action, the returned ID, $entry_mapping and $error_message.
 * commit does nothing, because each call is complete by itself.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * 目标配置了“目标数据处理类”时，把每行目标数据交给目标系统的数据处理类处理。
 */
public class DataHandlerWriter extends AbstractWriter {

	public DataHandlerWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		// The row is marked FAILED first, so an exception from the handler call leaves it failed.
		data.put("$action", SaveDataType.FAILED);
		ConnectionWrapper cn = param.getTargetConnection();
		String proxy_user = param.getProxyUser(data);
		Response resp = cn.getFactory().callDataHandler(cn, param.getTargetDataHandler(), data,
				param.getTargetJudgeFields(), proxy_user);
		String pk = param.getTargetPrimaryKey();
		if (resp.getId() != null) {
			// The returned ID is stored under the target primary key, or under "$id" when there is
			// none.
			data.put(pk != null ? pk : "$id", resp.getId());
		}
		data.put("$action", resp.getType() == null ? SaveDataType.UNKNOWN : resp.getType());
		data.put("$entry_mapping", resp.getEntryMappings());
		// An error message overrides any type the handler returned and forces FAILED.
		if (resp.getErrorMessage() != null) {
			data.put("$error_message", resp.getErrorMessage());
			data.put("$action", SaveDataType.FAILED);
		}
	}

	@Override
	public void commit() {
	}
}
