/*
 * Starts every execution of one task stage that is still in state C. run queries their ids, loads
 * each as an isc_data_copy_execution object and passes it to DataCopyTask.start, one at a time.
 * The id, "N:" plus the batch id, names the task per stage.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 分批完成后，启动该分批下所有待执行（C）的执行实例
 */
public class DataCopyTaskStageNotify implements Task {

	private static final Log logger = LogFactory.getLog(DataCopyTaskStageNotify.class);

	private final Object batchId;

	public DataCopyTaskStageNotify(Object batchId) {
		this.batchId = batchId;
	}

	@Override
	public String getId() {
		return "N:" + batchId;
	}

	@Override
	public void run() {
		for (DataRow row : findCreatedExecutions()) {
			try {
				DynamicObject execution = BusinessDataServiceHelper.loadSingle(D.l(row.get("fid")),
						"isc_data_copy_execution");
				DataCopyTask.start(execution);
			} catch (Throwable e) {
				// A failure is logged and the loop goes on, so one bad execution does not block
				// the others.
				logger.warn("分批执行实例启动失败，id=" + row.get("fid"), e);
			}
		}
	}

	private List<DataRow> findCreatedExecutions() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "SELECT fid FROM T_ISC_DATA_COPY_EXECUTION WHERE ftaskstage = ? AND fstate = 'C'";
			// The batch id goes through D.l and is bound as BIGINT.
			return DbUtil.executeList(cn, sql, Collections.singletonList(D.l(batchId)),
					Collections.singletonList(Types.BIGINT));
		} finally {
			DbUtil.close(cn, false);
		}
	}

	@Override
	public String toString() {
		return "DataCopyTaskStageNotify:" + batchId;
	}
}
