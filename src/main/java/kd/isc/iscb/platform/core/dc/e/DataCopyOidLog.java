/*
 * Writes isc_bill_log_relation rows that link a source or target record to the execution, trigger,
 * schema and optional integration log that processed it. Each row gets a virtual ID hashed from
 * system, table name and record ID, so one record maps to the same vid on every run. saveLog
 * derives one status from the target's $action and builds up to two rows, one for the source and
 * one for the target. Both rows are saved in a single call.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

/**
 * 单据与数据集成日志的关联（isc_bill_log_relation）：记录某系统中某张表（实体）的某条单据，被哪个执行实例、哪条日志处理过，
 * 以便按单据查找最近的集成日志。
 */
public class DataCopyOidLog {

	private static final String ENTITY_NAME = "isc_bill_log_relation";

	/** 单据处理状态 */
	private static final String STATUS_FAILED = "0";
	private static final String STATUS_SUCCESS = "1";
	private static final String STATUS_IGNORED = "2";

	/**
	 * 单据的虚拟ID：由系统（连接配置ID）、表名（大写）、单据ID计算
	 */
	public static String generateVirtualOID(long system, String table_name, String oid) {
		// For example, system 12, table "t_bill" and oid "A1" give the string "12/T_BILL/A1". Its
		// UTF-8 bytes are hashed with Hash.mur64 and written as uppercase hex. Because the table
		// name is uppercased first, case differences in the name yield the same vid.
		String s = system + "/" + D.s(table_name).toUpperCase(Locale.ENGLISH) + "/" + oid;
		return Long.toHexString(Hash.mur64(s.getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ENGLISH);
	}

	/**
	 * 记录源单据、目标单据与日志的关联
	 * 
	 * @param log 数据集成日志，可以为空
	 */
	public static void saveLog(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar,
			DynamicObject log) {
		// The source row and the target row share this one status, and it is always computed from
		// the target map, even when tar is null.
		String status = getStatus(tar);
		List<DynamicObject> list = new ArrayList<DynamicObject>(2);
		if (src != null) {
			addRelation(list, param, param.getSourceConnection(), param.getSourceSchema(),
					src.get(param.getSourcePrimaryKey()), log, status);
		}
		if (tar != null) {
			// The target key falls back to "$id", which DataHandlerWriter fills when the target
			// has no primary key field.
			Object tarId = tar.get(param.getTargetPrimaryKey());
			addRelation(list, param, param.getTargetConnection(), param.getTargetSchema(),
					tarId != null ? tarId : tar.get("$id"), log, status);
		}
		// Nothing is saved when both sides were skipped, for example when there is no source and
		// the target has no ID.
		if (!list.isEmpty()) {
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
		}
	}

	private static void addRelation(List<DynamicObject> list, DataCopyParam param, ConnectionWrapper cn,
			DynamicObject meta, Object oid, DynamicObject log, String status) {
		String id = D.s(oid);
		// A side is skipped when it has no record ID, no connection or config, or no schema meta.
		// In that case no row is added and nothing is thrown.
		if (id == null || cn == null || cn.getConfig() == null || meta == null) {
			return;
		}
		long system = D.l(cn.getConfig().getPkValue());
		String table_name = getTableName(meta);
		DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		obj.set("id", IDService.get().genLongId());
		obj.set("vid", generateVirtualOID(system, table_name, id));
		obj.set("system", system);
		obj.set("table_name", table_name);
		obj.set("oid", id);
		// A log_id of 0 means no integration log was saved for this row. This happens, for
		// example, when the error-log cap was reached.
		obj.set("log_id", log == null ? 0L : D.l(log.getPkValue()));
		obj.set("task", D.l(param.getExecutionId()));
		obj.set("trigger", param.getTrigger() == null ? 0L : D.l(param.getTrigger().getPkValue()));
		obj.set("schema", D.l(param.getSchema().getPkValue()));
		obj.set("status", status);
		obj.set("time", new Timestamp(System.currentTimeMillis()));
		list.add(obj);
	}

	private static String getTableName(DynamicObject meta) {
		// The table name is taken from table_name, then full_name, then number, in that order of
		// preference. The chosen name is uppercased so it matches the name used in
		// generateVirtualOID.
		String name = D.s(meta.get("table_name"));
		if (name == null) {
			name = D.s(meta.get("full_name"));
		}
		if (name == null) {
			name = D.s(meta.get("number"));
		}
		return name.toUpperCase(Locale.ENGLISH);
	}

	private static String getStatus(Map<String, Object> tar) {
		Object action = tar == null ? null : tar.get("$action");
		String s = D.s(action);
		// A missing $action or FAILED gives status "0", NOP gives "2", and every other action
		// gives "1".
		if (s == null || SaveDataType.FAILED.name().equals(s)) {
			return STATUS_FAILED;
		}
		if (SaveDataType.NOP.name().equals(s)) {
			return STATUS_IGNORED;
		}
		return STATUS_SUCCESS;
	}
}
