/*
 * Records and reads which id a record has in the target system for its id in the source system,
 * with optional maps between entry row ids, in table T_ISCB_OID_LOOKUP. Each table row is keyed by
 * a hash of the two connection ids, the two object types and the id on the starting side, so a
 * pair is found by one key read. For inserts and updates, saveOidMapping writes one row per
 * direction, the reverse one with the entry map inverted. restoreFromOidMapping uses the stored
 * ids to fill the target record and its nested entries. Restore and save are skipped unless
 * recordOidMappings() is true, and each read checks that the stored source id matches the
 * requested one.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class DataCopyOidLookup {
	public static final String T_ISCB_OID_LOOKUP = "T_ISCB_OID_LOOKUP";

	public static void restoreFromOidMapping(DataCopyParam param, Map<String, Object> src,
			Map<String, Object> tar) {
		if (!param.recordOidMappings()) {
			return;
		}

		Connection cn = TX.getConnection("ISCB", false);
		try {
			innerRestoreFromOidMapping(cn, param, src, tar);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static void innerRestoreFromOidMapping(Connection cn, DataCopyParam param, Map<String, Object> src,
			Map<String, Object> tar) {
		String source_oid = D.s(src.get(param.getSourcePrimaryKey()));
		long source_connection = D.l(param.getSourceConnection().getConfig().getPkValue());
		long target_connection = D.l(param.getTargetConnection().getConfig().getPkValue());
		String sourceObjectType = getObjectType(param.getSourceSchema());
		String targetObjectType = getObjectType(param.getTargetSchema());
		// Built the same way as the source-to-target key written by saveOidMapping, so an earlier
		// save of this source id is found here.
		String id = generateOidMappingId(source_oid, source_connection, sourceObjectType, target_connection, targetObjectType);
		
		String sql = "select fid, fsource_type, ftarget_type, fsource_oid, ftarget_oid, fentry_mapping, fentry_mapping_tag from  " + T_ISCB_OID_LOOKUP + " where fid=?";
		DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
		if (row == null) {
			return;
		}
		
		// Throws if the row under this key was stored for a different source id, instead of
		// reusing a target id that belongs to another record.
		checkSourceId(row, id, source_oid, sourceObjectType, targetObjectType);
		tar.put(param.getTargetPrimaryKey(), row.get("ftarget_oid"));

		// The private saveOidMapping puts long maps in fentry_mapping_tag and short ones in
		// fentry_mapping, so the tag column is tried first.
		String json = D.s(row.get("fentry_mapping_tag"));
		if (json == null) {
			json = D.s(row.get("fentry_mapping"));
		}
		@SuppressWarnings("unchecked")
		Map<String, String> entry_mapping = (Map<String, String>) Json.toObject(json);
		if (entry_mapping != null) {
			resetOid(tar, entry_mapping);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void resetOid(Map<String, Object> tar, Map<String, String> entry_mapping) {
		// Each entry map carries its source entry id under "$id" and the name of its key field
		// under "$pk". "$pk" is removed whether or not a match is found. Used pairs are removed
		// from entry_mapping, so each one applies at most once. Example: with {"11":"91"}, a map
		// with $id "11" and $pk "entryid" gets entryid "91".
		String source_oid = D.s(tar.get("$id"));
		String pk = D.s(tar.remove("$pk"));
		if (source_oid != null) {
			String target_oid = entry_mapping.remove(source_oid);
			if (target_oid != null && pk != null) {
				tar.put(pk, target_oid);
			}
		}

		// Any collection value is treated as a list of entry rows and searched recursively, so
		// nested entries at any depth are reset from the same shared map.
		for (Object v : tar.values()) {
			if (v instanceof Collection) {
				resetEntryOID(entry_mapping, (Collection) v);
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void resetEntryOID(Map<String, String> entry_mapping, Collection<?> v) {
		for (Object i : ((Collection) v)) {
			if (i instanceof Map) {
				resetOid((Map<String, Object>) i, entry_mapping);
			}
		}
	}

	public static void saveOidMapping(DataCopyParam param, Map<String, Object> src, Map<String, Object> tar) {
		if (!param.recordOidMappings()) {
			return;
		}

		// The action set on the target record decides what happens. A record without one leaves
		// the table unchanged.
		SaveDataType action = (SaveDataType) tar.get("$action");
		if (action == null) {
			return;
		}

		Connection cn = TX.getConnection("ISCB", false);
		try {
			switch (action) {
			case INSERT:
			case UPDATE:
				saveOidMapping(param, cn, src, tar);
				break;
			case DELETE:
				// Deletes the rows for both directions of the pair.
				deleteOidMapping(param, cn, src, tar);
				break;
			default:
				break;
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static void saveOidMapping(DataCopyParam param, Connection cn, Map<String, Object> src,
			Map<String, Object> tar) {
		String target_oid = D.s(tar.get(param.getTargetPrimaryKey()));
		// A target record with no id, or one marked NOP, has nothing to link.
		if (target_oid == null || SaveDataType.NOP.equals(tar.get("$action"))) {
			return;
		}
		
		String source_oid = D.s(src.get(param.getSourcePrimaryKey()));
		if (source_oid == null) {
			return;
		}
		DynamicObject source_schema = param.getSourceSchema();
		DynamicObject target_schema = param.getTargetSchema();
		// Both direction rows get the same creation time.
		BigDecimal created_time = BigDecimal.valueOf(System.currentTimeMillis());
		@SuppressWarnings("unchecked")
		Map<String, String> entry_mapping1 = (Map<String, String>) tar.get("$entry_mapping");
			// This first save runs toJson, which strips a null key from entry_mapping1 in place,
			// so swap below never sees that key.
			saveOidMapping(cn, param.getSourceConnection(), source_schema, source_oid, param.getTargetConnection(),
					target_schema, target_oid, created_time, entry_mapping1);
	
		// The reverse row maps target entry ids back to source entry ids.
		Map<String, String> entry_mapping2 = swap(entry_mapping1);
			saveOidMapping(cn, param.getTargetConnection(), target_schema, target_oid, param.getSourceConnection(),
					source_schema, source_oid, created_time, entry_mapping2);
	}

	private static Map<String, String> swap(Map<String, String> entry_mapping) {
		if (entry_mapping == null) {
			return null;
		}
		
		Map<String, String> map = new HashMap<>(entry_mapping.size());
		// Target ids that several source ids map to cannot be reversed uniquely and are dropped.
		// For example, {a:x, b:x, c:y} flags x on the second put and becomes {y:c}.
		Set<String> duplicated = new HashSet<>();
		for (Map.Entry<String, String> e : entry_mapping.entrySet()) {
			if (map.put(e.getValue(), e.getKey()) != null) {
				duplicated.add(e.getValue());
			}
		}
		map.keySet().removeAll(duplicated);
		return map;
	}

	private static void deleteOidMapping(DataCopyParam param, Connection cn, Map<String, Object> src,
			Map<String, Object> tar) {
		String sql = "delete from " + T_ISCB_OID_LOOKUP + " where fid=?";
		String source_oid = D.s(src.get(param.getSourcePrimaryKey()));
		// Both keys are rebuilt from the current record ids, one per direction, matching the pair
		// that saveOidMapping wrote.
		String id1 = generateOidMappingId(source_oid, param.getSourceConnection(), param.getSourceSchema(), param.getTargetConnection(), param.getTargetSchema());
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(id1), Collections.singletonList(Types.VARCHAR));
		String target_oid = D.s(tar.get(param.getTargetPrimaryKey()));
		String id2 = generateOidMappingId(target_oid, param.getTargetConnection(), param.getTargetSchema(), param.getSourceConnection(), param.getSourceSchema());
		DbUtil.executeUpdate(cn, sql, Collections.singletonList(id2), Collections.singletonList(Types.VARCHAR));
	}

	public static String lookup(String source_oid, long source_connection, DynamicObject source_schema,
			long target_connection, DynamicObject target_schema) {
		String sourceObjectType = getObjectType(source_schema);
		String targetObjectType = getObjectType(target_schema);
		
		return lookup(source_oid, source_connection, sourceObjectType, target_connection, targetObjectType);
	}

	public static String lookup(String source_oid, long source_connection, String sourceObjectType,
			long target_connection, String targetObjectType) {
		String id = generateOidMappingId(source_oid, source_connection, sourceObjectType, target_connection,
				targetObjectType);

		Connection cn = TX.getConnection("ISCB", true);
		try {
			String sql = "select fid, fsource_type, ftarget_type, fsource_oid, ftarget_oid from " + T_ISCB_OID_LOOKUP + " where fid=?";
			DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
			if (row == null) {
				return null;
			}
			
			// A stored row with a different source id raises IscBizException. If there is no row,
			// the method returned null above.
			checkSourceId(row, id, source_oid, sourceObjectType, targetObjectType);
			return (String) row.get("ftarget_oid");
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static void checkSourceId(DataRow row, String fid, String source_oid, String sourceObjectType,
			String targetObjectType) {
		// The key is only a hash, so the stored source id is compared with the requested one
		// before any stored target id is used. The message includes the key, the object types and
		// the database row.
		if (!source_oid.equals(row.get("fsource_oid"))) {
			String message = String.format(ResManager.loadKDString(
					"源单/目标单ID关联关系冲突，根据源单ID“%s”查询到目标单ID，但数据库中登记的信息与期望的不符，请联系管理员并提供以下信息供分析。",
					"DataCopyOidLookup_4", "isc-iscb-platform-core"), source_oid)
					+ "\r\n" + String.format(ResManager.loadKDString("实际参数：{fid=%1$s, fsource_type=%2$s, ftarget_type%3$s, fsource_oid=%4$s}",
							"DataCopyOidLookup_5", "isc-iscb-platform-core"), fid, sourceObjectType, targetObjectType, source_oid)
					+ "\r\n" + String.format(ResManager.loadKDString("数据库记录：%s", "DataCopyOidLookup_6", "isc-iscb-platform-core"), row);
			throw new IscBizException(message);
		}
	}

	private static String getObjectType(DynamicObject meta) {
		// The object type is the schema's table name upper-cased, or its primary key value as text
		// when no table name is set.
		String table_name = D.s(meta.get("table_name"));
		if (table_name == null) {
			return D.s(meta.getPkValue());
		}
		
		return table_name.toUpperCase();
	}

	public static String generateOidMappingId(String source_oid, ConnectionWrapper source_cn,
			DynamicObject source_schema, ConnectionWrapper target_cn, DynamicObject target_schema) {
		long source_connection = D.l(source_cn.getConfig().getPkValue());
		long target_connection = D.l(target_cn.getConfig().getPkValue());

		String sourceObjectType = getObjectType(source_schema);
		String targetObjectType = getObjectType(target_schema);
		return generateOidMappingId(source_oid, source_connection, sourceObjectType, target_connection, targetObjectType);
	}

	public static String generateOidMappingId(String source_oid, long source_connection, String sourceObjectType,
			long target_connection, String targetObjectType) {
		// Fields are joined with newlines and both types are upper-cased, so "t_a" and "T_A" give
		// the same key. Swapping source and target gives a different key.
		String text = source_connection + "\n" + sourceObjectType.toUpperCase() + "\n" + target_connection + "\n"
				+ targetObjectType.toUpperCase() + "\n" + source_oid;
		byte[] bs = Hash.md5(text.getBytes(StandardCharsets.UTF_8));
		// An MD5 digest is 16 bytes, which Base64 encodes as 24 characters ending in two padding
		// characters. The first 22 characters keep every digest bit.
		return new String(Base64.encode(bs), 0, 22);
	}

	private static void saveOidMapping(Connection cn, ConnectionWrapper source_cn,
			DynamicObject source_schema, String source_oid, ConnectionWrapper target_cn,
			DynamicObject target_schema, String target_oid, BigDecimal created_time, Map<String, String> entry_mapping) {

		String s = toJson(entry_mapping);
		// JSON of up to 2000 characters goes in fentry_mapping with a null tag. Longer JSON goes
		// in fentry_mapping_tag, with a single space in fentry_mapping. When there is no mapping,
		// a single space is stored in fentry_mapping.
		boolean isShort = s == null || s.length() <= 2000;
		String mapping1 = isShort ? s : " ";
		String mapping2 = isShort ? null : s;
		if (mapping1 == null) {
			mapping1 = " ";
		}

		String id = generateOidMappingId(source_oid, source_cn, source_schema, target_cn, target_schema);

		String source_type = getObjectType(source_schema);
		String target_type = getObjectType(target_schema);
		// An existing row is updated in place once it is confirmed to belong to the same source
		// id. Otherwise a new row is inserted, which also records both system ids.
		if (existsTargetOid(cn, id, source_oid, target_oid, source_type, target_type)) {
			String sql = "UPDATE " + T_ISCB_OID_LOOKUP
					+ " SET ftarget_oid=?,fentry_mapping=?, fentry_mapping_tag=?,fcreated_time=? WHERE fid=?";
			List<Object> params = Arrays.asList(target_oid, mapping1, mapping2, created_time, id);
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DECIMAL,
					Types.VARCHAR);
			DbUtil.executeUpdate(cn, sql, params, types);
		} else {
			String sql = "INSERT INTO " + T_ISCB_OID_LOOKUP
					+ "(fid, fsource_system, fsource_type, fsource_oid, ftarget_system, ftarget_type, ftarget_oid, fentry_mapping, fentry_mapping_tag, fcreated_time)"
					+ " VALUES(?,    ?, ?, ?,   ?, ?, ?,    ?,?,?)";

			// The system columns use each connection config's "id" field, while the key hash uses
			// its primary key value.
			BigDecimal source_system = BigDecimal.valueOf(source_cn.getConfig().getLong("id"));
			BigDecimal target_system = BigDecimal.valueOf(target_cn.getConfig().getLong("id"));
			List<Object> params = Arrays.asList(id, source_system, source_type, source_oid, target_system, target_type,
					target_oid, mapping1, mapping2, created_time);
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.DECIMAL, Types.VARCHAR, Types.VARCHAR,
					Types.DECIMAL, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DECIMAL);
			DbUtil.executeUpdate(cn, sql, params, types);
		}
	}

	private static boolean existsTargetOid(Connection cn, String fid, String source_oid,
			String target_oid, String source_type, String target_type) {
		String sql = "select fid, fsource_type, ftarget_type, fsource_oid, ftarget_oid from " + T_ISCB_OID_LOOKUP + " where fid=?";
		DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(fid), Collections.singletonList(Types.VARCHAR));
		if (row == null) {
			return false;
		}
		
		// A key match alone is not accepted: checkSourceId throws if the stored source id differs.
		checkSourceId(row, fid, source_oid, source_type, target_type);
		return true;
	}

	private static String toJson(Map<String, String> entry_mapping) {
		if (entry_mapping == null) {
			return null;
		}
		// Removes a null key from the caller's own map, and an empty map is stored as no mapping.
		entry_mapping.remove(null);
		if (entry_mapping.isEmpty()) {
			return null;
		}
		return Json.toString(entry_mapping, true);
	}

}
