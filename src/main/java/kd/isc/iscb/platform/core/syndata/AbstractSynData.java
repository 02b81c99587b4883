/*
 * Syncs one base-data schema from an external source into t_iscb_basic_data and tracks each run in
 * an isc_sync_data_log record. The constructor blocks a run while another log is open. The one
 * exception is a running log idle for over 30 minutes, which it closes as failed before creating a
 * new log. invoke marks the log running and loads the data schema and data source. It then calls
 * queryData, deletes old rows in batches when the count is positive, passes each row to
 * insertBaseData, and ends with status 2 or 3.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

public abstract class AbstractSynData implements ISynData {

	private static final String FIELD_MESSAGE_TAG = "message_tag";
	private static final String FIELD_MESSAGE = "message";
	private static final String FIELD_ID = "id";
	private static final String ISC_SYNC_DATA_LOG = "isc_sync_data_log";
	private static final String FIELD_STATUS = "status";

	protected static final String ENABLE_STR = "enable";

	protected static final String STATUS_STR = "status";

	/**
	 * Sync log for this run; null when constructed with isLog false.
	 */
	protected DynamicObject log;

	protected DynamicObject baseSchema;

	private static Log logger = LogFactory.getLog(SyncBaseDataTask.class);

	public AbstractSynData(DynamicObject baseSchema) {
		this(baseSchema, true);
	}

	protected AbstractSynData(DynamicObject baseSchema, boolean isLog) {
		this.baseSchema = baseSchema;
		if (isLog) {
			QFilter qFilter = new QFilter("base_schema", "=", baseSchema.getLong("id"));
			// Only logs with status 0 or 1 count as an open run of this schema.
			qFilter.and(STATUS_STR, "in", new String[] { "0", "1" });
			DynamicObject log = BusinessDataServiceHelper.loadSingle(ISC_SYNC_DATA_LOG,
					FIELD_ID + "," + STATUS_STR + ",modify_time,message,message_tag", new QFilter[] { qFilter });
			if (log != null) {
				// A status 0 log is never overtime, so it always blocks; only a status 1 log idle
				// for more than 30 minutes is taken over and marked failed (3).
				if (!isJobOvertime(log)) {
					throw new IscBizException(String.format(ResManager.loadKDString("基础资料数据同步任务[%s]已经在执行中","AbstractSynData_3","isc-iscb-platform-core",new Object[0]), baseSchema.getString("name")));
				} else {
					log.set(FIELD_MESSAGE, ResManager.loadKDString("超过30分钟未更新状态，任务失败","AbstractSynData_0","isc-iscb-platform-core",new Object[0]));
					log.set(FIELD_MESSAGE_TAG, ResManager.loadKDString("超过30分钟未更新状态，任务失败","AbstractSynData_0","isc-iscb-platform-core",new Object[0]));
					SynDataUtil.updateStatus(log, "3");
				}
			}
			// A new log is started for this run whether or not a stale one was closed.
			this.log = SynDataUtil.initLog(baseSchema.getLong("id"), "isc_base_schema");
		}
	}

	@Override
	public void invoke() {
		// Without a caller's cache, progress goes to a ProgressCache built from -1, -1.
		invoke(new ProgressCache(-1, -1));
	}

	@Override
	public void invoke(ProgressCache progress) {

		// Marks the log running (1) before any work, so a concurrent constructor finds an open log
		// and refuses.
		SynDataUtil.updateStatus(log, "1");

		long dataSchemaId = baseSchema.getLong("data_schema_id");
		DynamicObject dataSchema = BusinessDataServiceHelper.loadSingle(dataSchemaId, "isc_metadata_schema");

		long dataSourceId = dataSchema.getLong("group_id");
		DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source");

		ConnectionWrapper connectionWrapper = null;
		ObjectReader<? extends Map<String, Object>> reader = null;

		// The license push is paired with the pop in finally, which also closes the reader and
		// connection.
		ConnectionManager.pushResLicense(true);

		try {
			Long dblinkId = (Long) dataSource.get("dblink_id");
			connectionWrapper = ConnectionManager.getConnection(dblinkId);

			DataResp<? extends Map<String, Object>> resp = queryData(connectionWrapper, dataSchema);

			long count = resp.getCount();
			SynDataUtil.updateTotalCount(log, count, 0);
			// 大于0再去删除数据
			if (count > 0) {
				deleteAllData(baseSchema.getLong("id"));
			}
			reader = resp.getReader();

			handleData(baseSchema.getLong("id"), dataSchemaId, reader, progress);

			SynDataUtil.updateStatus(log, "2");

		} catch (Throwable e) {

			// Any failure is logged. message gets at most 200 characters while message_tag keeps
			// the full text, and the log is set to failed (3). The error then goes to progress and
			// is rethrown.
			logger.warn("同步过程出错", e);

			String s = StringUtil.toString(e);
			log.set(FIELD_MESSAGE, trim(s));
			log.set(FIELD_MESSAGE_TAG, s);
			SynDataUtil.updateStatus(log, "3");
			progress.setErr(e);
			throw D.e(e);
		} finally {
			ConnectionManager.popResLicense();
			DbUtil.close(reader);
			ConnectorUtil.close(connectionWrapper);
		}

	}

	private static String trim(String s) {
		// For example, a 350-character stack trace keeps only its first 200 characters.
		if (s != null && s.length() > 200) {
			return s.substring(0, 200);
		}
		return s;
	}

	private void deleteAllData(long baseSchemaId) {
		// Each batch uses its own standalone connection, closed in finally, and the loop repeats
		// until the query finds nothing. For example, 1234 rows take three deleting batches (500,
		// 500, 234) plus a final empty query.
		while (true) {
			Connection cn = TX.__getAloneConnection("ISCB", false, "t_iscb_basic_data");
			try {
				List<DataRow> list = queryTop500FID(baseSchemaId, cn);
				// 查询不到数据为止
				if (list.isEmpty()) {
					break;
				}
				deleteBasicData(cn, list);
			} finally {
				DbUtil.close(cn, true);
			}
		}
	}

	private List<DataRow> queryTop500FID(long baseSchemaId, Connection cn) {
		String selectFidSql = "SELECT top 500 fid from t_iscb_basic_data where fbaseschema = ? ";
		List<Object> values = Collections.singletonList((Object) baseSchemaId);
		List<Integer> types = Collections.singletonList(Types.BIGINT);
		return DbUtil.executeList(cn, selectFidSql, values, types);
	}

	private void deleteBasicData(Connection cn, List<DataRow> list) {
		List<Object> ids = new ArrayList<Object>(list.size());
		List<Integer> idTypes = new ArrayList<Integer>(list.size());
		StringBuilder deleteMainSql = new StringBuilder("delete from t_iscb_basic_data where fid in ");
		StringBuilder deleteMultiLangSql = new StringBuilder("delete from t_iscb_basic_data_l where fid in ");

		StringBuilder whereSql = generateWhereAndParams(list, ids, idTypes);
		// The same placeholder list and ids serve both deletes, removing main rows and the
		// multilingual rows with the same fid.
		DbUtil.executeUpdate(cn, deleteMainSql.append(whereSql).toString(), ids, idTypes);
		DbUtil.executeUpdate(cn, deleteMultiLangSql.append(whereSql).toString(), ids, idTypes);
	}

	private StringBuilder generateWhereAndParams(List<DataRow> list, List<Object> ids, List<Integer> idTypes) {
		// For three rows this builds "(?,?,?)" and appends each fid as a long, with type BIGINT,
		// to the caller's lists.
		StringBuilder whereSql = new StringBuilder("(");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				whereSql.append(',');
			}
			whereSql.append('?');
			DataRow row = list.get(i);
			ids.add(D.l(row.get("fid")));
			idTypes.add(Types.BIGINT);
		}
		whereSql.append(')');
		return whereSql;
	}

	private void handleData(long baseSchemaId, long dataSchemaId, ObjectReader<? extends Map<String, Object>> reader,
			ProgressCache progress) {

		long lastUpdateCountTime = System.currentTimeMillis();
		int execCount = 0;

		for (Map<String, Object> item = reader.read(); item != null; item = reader.read()) {

			// The cancel signal is checked before each row, so a cancellation stops between
			// inserts.
			SignalManager.checkCancelSignal();

			execCount++;

			insertBaseData(baseSchemaId, dataSchemaId, item);

			// The executed count is written to the log at most every 5 seconds. The final write
			// after the loop makes the stored count match the rows processed.
			if (System.currentTimeMillis() - lastUpdateCountTime >= 5000) {
				SynDataUtil.updateExecCount(log, execCount);
				lastUpdateCountTime = System.currentTimeMillis();
			}

			progress.refresh(reader.getTotalCount(), execCount);

		}

		SynDataUtil.updateExecCount(log, execCount);
	}

	private DynamicObject getBaseData(long baseSchemaId, String oid) {
		QFilter qFilter = new QFilter("baseschema", "=", baseSchemaId);
		qFilter.and("oid", "=", oid);
		return BusinessDataServiceHelper.loadSingle("isc_basic_data",
				"id,number,name,cus_field1,cus_field2,cus_field3,enable", new QFilter[] { qFilter });
	}

	private boolean isJobOvertime(DynamicObject log) {
		Date modifyTime = log.getDate("modify_time");

		// 30 * 60 * 1000 = 1800000 ms; a status 1 log last modified 31 minutes ago is overtime,
		// while a status 0 log never is.
		if (log.getInt(STATUS_STR) == 1 && System.currentTimeMillis() - modifyTime.getTime() > 30 * 60 * 1000) {
			return true;
		}
		return false;
	}

}
