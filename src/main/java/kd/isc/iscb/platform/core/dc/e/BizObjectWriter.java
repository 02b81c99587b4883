/*
 * Writes each row as soon as it arrives through a single business action call, with no buffering.
 * The row is marked FAILED first, so it stays FAILED if doBizAction throws. All target actions are
 * passed on to the call, and they are also stored on the row under "#OPERATION". commit and
 * rollback do nothing.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;

public class BizObjectWriter extends AbstractWriter {

	public BizObjectWriter(DataCopyConsumer param) {
		super(param);
	}

	@Override
	public void write(Map<String, Object> data) {
		data.put("$action", SaveDataType.FAILED);
		ConnectionWrapper cn = param.getTargetConnection();
		String meta = param.getTargetSchema().getString("full_name");
		Map<String, List<String>> judgeFields = param.getTargetJudgeFields();
		List<String> actions = param.getTargetActions();
		Map<String, Object> targetActionParams = param.getTargetActionParams();
		String proxy_user = param.getProxyUser(data);
		// A list like [save, submit] is stored as "save,submit".
		data.put("#OPERATION", String.join(",", actions));
		Response resp = cn.getFactory().doBizAction(cn, meta, data, judgeFields, actions, targetActionParams, proxy_user);
		data.put(param.getTargetPrimaryKey(), resp.getId());
		data.put("$action", resp.getType());
		data.put("$entry_mapping", resp.getEntryMappings());
	}

	@Override
	public boolean rollback(Throwable error) {
		// Nothing is buffered, so there is nothing to log or discard.
		return false;
	}

	@Override
	public void commit() {
	}

}
