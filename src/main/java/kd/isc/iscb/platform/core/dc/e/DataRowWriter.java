/*
 * Writes each target row, with its entry tables, through the connection factory's doDataAction,
 * using the configured target actions and candidate keys. The response type and entry mappings are
 * written back into the row. commit commits the inherited transaction.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

/**
 * 目标是数据表时逐行写入（含分录表）。
 */
public class DataRowWriter extends AbstractWriter {

	public DataRowWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		// The row starts as FAILED, so if prepare or the data action throws, the row stays failed.
		data.put("$action", SaveDataType.FAILED);
		prepare();
		ConnectionWrapper cn = param.getTargetConnection();
		List<String> actions = param.getTargetActions();
		Response resp = cn.getFactory().doDataAction(cn, data, param.getTargetTable(), param.getTargetEntryTables(),
				param.getTargetJudgeFields(), actions);
		String pk = param.getTargetPrimaryKey();
		// The returned ID is stored only when the target has a primary key field.
		if (pk != null && resp.getId() != null) {
			data.put(pk, resp.getId());
		}
		data.put("$action", resp.getType());
		data.put("$entry_mapping", resp.getEntryMappings());
	}

	@Override
	public void commit() {
		commitTransaction();
	}
}
