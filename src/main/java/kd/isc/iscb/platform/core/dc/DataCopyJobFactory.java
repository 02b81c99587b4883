/*
 * Job factory for the "DataCopyJob" type whose owner entity is isc_data_copy_execution. restore
 * rebuilds a DataCopyJob from its title and JSON parameters. cancel marks the owning execution row
 * as cancelled directly in the ISCB database.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

class DataCopyJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DataCopyJob";
	}

	@Override
	public Job restore(String title, String param) {
		// If the JSON text does not parse to a map, the cast throws ClassCastException.
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>)Json.toObject(param);
		return new DataCopyJob(title, params);
	}
	
	@Override
	public String getOwnerEntity() {
		return "isc_data_copy_execution";
	}

	@Override
	public void cancel(long jobOwnerId) {
		// Only rows in state C or W change to X; a row in any other state, or a missing id,
		// updates zero rows with no error.
		String sql = "UPDATE t_isc_data_copy_execution SET fstate='X', fmodifytime=?,fmodifierid=? WHERE fstate IN('C','W') AND fid=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			long user = RequestContext.get().getCurrUserId();
			DbUtil.executeUpdate(cn, sql, D.asList(now, user, jobOwnerId), D.asList(Types.TIMESTAMP, Types.BIGINT, Types.BIGINT));
			
		} finally {
			// The connection is closed in finally, so it is released even when the update fails.
			DbUtil.close(cn, true);
		}
	}

}
