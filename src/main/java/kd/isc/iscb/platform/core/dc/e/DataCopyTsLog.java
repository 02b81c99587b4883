/*
 * Keeps one log record per source row in isc_data_ts_log, holding the latest value of the
 * configured timestamp field and the task that wrote it. The record id is a hash of the source
 * connection id, the uppercased table name and the primary key, so saveTsLog and queryTsLog reach
 * the same record without a lookup by field. saveTsLog inserts the record on first sight and later
 * refreshes only its timestamp, task and time. Long or non-ASCII timestamps are stored as an MD5
 * hash, and keys and judge-field text are cut to 100 characters.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.script.misc.StringUtil;

public class DataCopyTsLog {
	private static Log logger = LogFactory.getLog(DataCopyTsLog.class);
	public static final String ENTITY_NAME = "isc_data_ts_log";
	public static final String SYSTEM = "system";
	public static final String REPOSITORY = "repository";
	public static final String OID = "oid";
	public static final String JUDGEFIELDS = "judgefields";
	public static final String TIMESTAMP = "timestamp";
	public static final String TASK = "task";
	public static final String TASK_ID = "task_id";
	public static final String TIME = "time";

	public static final String ID = "id";

	/**
	 * Yields "id,system,system_id,repository,oid,judgefields,timestamp,task,task_id,time".
	 */
	private static final String SELECT_FIELDS = ID + ',' + SYSTEM
			+ ',' + (SYSTEM + '_' + ID)
			+ ',' + REPOSITORY + ',' + OID + ',' + JUDGEFIELDS + ','
			+ TIMESTAMP + ',' + TASK + ',' + (TASK + '_' + ID) + ',' + TIME;

	private static final int MAX_LENGTH = 100;

	/**
	 * The parts are joined with no separator, so link 12, table "T" and oid "1" hash the string
	 * "12T1".
	 */
	public static long generateTsLogId(long linkId, String tableName, String oid) {
		String idSource = linkId + tableName + oid;
		return Math.abs(Hash.mur64(idSource.getBytes(StandardCharsets.UTF_8)));
	}

	public static DynamicObject queryTsLog(DataCopyProvider param, Map<String, Object> src) {
		String oid = getOid(param, src);
		// Derives the same id as saveTsLog, so a read finds the record that a save wrote.
		long linkId = D.l(param.getSourceConnection().getConfig().getPkValue());
		String sourceTableName = getTableName(param, oid);
		long tsLogId = generateTsLogId(linkId, sourceTableName, oid);
		return QueryServiceHelper.queryOne(ENTITY_NAME, SELECT_FIELDS, new QFilter[] { new QFilter(ID, "=", tsLogId) });
	}

	public static void saveTsLog(DataCopyParam param, Map<String, Object> src) {
		// Without a configured source timestamp field, nothing is written.
		if (param.hasConfigSourceTsField()) {
			try {
				String oid = getOid(param, src);
				long linkId = D.l(param.getSourceConnection().getConfig().getPkValue());
				String sourceTableName = getTableName(param, oid);
				long tsLogId = generateTsLogId(linkId, sourceTableName, oid);
				if (!QueryServiceHelper.exists(ENTITY_NAME, tsLogId)) {
					insertLog(param, src, oid, linkId, sourceTableName, tsLogId);
				} else {
					updateLog(param, src, tsLogId);
				}
			} catch (Throwable e) {
				logger.warn("源单数据: " + src + ",保存时间戳日志出错: ", e);
			}
		}
	}

	/**
	 * The oid, repository and judge fields keep the values they got at insert.
	 */
	private static void updateLog(DataCopyParam param, Map<String, Object> src, long tsLogId) {
		DynamicObject tsLog = BusinessDataServiceHelper.loadSingle(tsLogId, ENTITY_NAME);
		tsLog.set(TIMESTAMP, calcProperTsValue(src.get(param.getSourceTsField())));
		tsLog.set(TASK, param.getExecutionId());
		tsLog.set(TIME, new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { tsLog });
	}

	/**
	 * A null value stays null, a 19-character ASCII value is stored unchanged, and a 60-character
	 * value is stored as its MD5.
	 */
	public static String calcProperTsValue(Object timestampValue) {
		String timestamp = D.s(timestampValue);
		if (timestamp != null && needEncode(timestamp)) {
			return Hash.md5(timestamp);
		} else {
			return timestamp;
		}
	}

	private static boolean needEncode(String timestampStr) {
		return timestampStr.length() > 50 || !StringUtil.allAreAsciiChars(timestampStr);
	}

	private static DynamicObject insertLog(DataCopyParam param, Map<String, Object> src, String oid, long linkId,
			String sourceTableName, long tsLogId) {
		DynamicObject tsLog = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		tsLog.set(ID, tsLogId);
		tsLog.set(SYSTEM, linkId);
		tsLog.set(OID, oid);
		tsLog.set(REPOSITORY, sourceTableName);
		String judgeFieldsString = getJudgeFieldsString(param, src);
		tsLog.set(JUDGEFIELDS, splitIfExceedLength(judgeFieldsString));
		tsLog.set(TIMESTAMP, calcProperTsValue(src.get(param.getSourceTsField())));
		tsLog.set(TASK, param.getExecutionId());
		tsLog.set(TIME, new Timestamp(System.currentTimeMillis()));
		SaveServiceHelper.save(new DynamicObject[] { tsLog });
		return tsLog;
	}

	/**
	 * Values are joined with '|', and a missing field shows as "null", so fields a, b with b
	 * absent give "x|null".
	 */
	private static String getJudgeFieldsString(DataCopyParam param, Map<String, Object> src) {
		StringBuilder sb = new StringBuilder();
		List<String> judgeFields = param.getSourceJudgeFields();
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) {
				sb.append('|');
			}
			sb.append(src.get(judgeFields.get(i)));
		}
		return sb.toString();
	}

	/**
	 * When no table name is set, the oid is uppercased and used in its place.
	 */
	private static String getTableName(DataCopyProvider param, String oid) {
		String sourceTableName = param.getSourceTableName();
		if (sourceTableName == null) {
			sourceTableName = oid;
		}
		return sourceTableName.toUpperCase();
	}

	/**
	 * Requires a single-field primary key with a non-null value. The key is truncated before it is
	 * hashed.
	 */
	private static String getOid(DataCopyProvider param, Map<String, Object> src) {
		String srcPK = param.getSourcePrimaryKey();
		if (srcPK == null) {
			throw new IscBizException(
					ResManager.loadKDString("时间戳日志同步只支持配置单主键的源单", "DataCopyTsLog_0", "isc-iscb-platform-core"));
		}
		String srcOid = D.s(src.get(srcPK));
		if (srcOid == null) {
			throw new IscBizException(
					ResManager.loadKDString("源单主键存在空值，不支持时间戳日志同步", "DataCopyTsLog_1", "isc-iscb-platform-core"));
		}
		return splitIfExceedLength(srcOid);
	}

	/**
	 * Null passes through as null.
	 */
	private static String splitIfExceedLength(String str) {
		if (str != null) {
			if (str.length() <= MAX_LENGTH) {
				return str;
			} else {
				return str.substring(0, MAX_LENGTH);
			}
		} else {
			return null;
		}
	}

}
