/*
 * Builds the "type,id,state" strings that the topology classes use to describe neighbouring
 * objects, and holds the lookups they share. combination turns an enabled flag into 0 or 1 where
 * it can. addFlowIDList and addScriptApiIDList read a resource-reference table over an ISCB
 * connection, then query each referrer's enable flag one by one before formatting it. getEvcMeta
 * maps an object to the metadata schema whose full name is its type plus number. getLinkState
 * reduces a data source's database link to 0 or 1.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

public class TopologyUtil implements Const {

	/**
	 * Joins type, id and state with commas. A true/false value of any case becomes 1/0, so
	 * ("isc_service_flow", 42, "TRUE") gives "isc_service_flow,42,1". Any other value is appended
	 * as its String.valueOf text: 1 stays "1" and null gives "isc_service_flow,42,null".
	 */
	public static String combination(String type, long id, Object enable) {

		// String.valueOf lets a Boolean, a String or null be compared the same way.
		if ("false".equalsIgnoreCase(String.valueOf(enable))) {
			return type + ',' + id + ",0";
		}

		if ("true".equalsIgnoreCase(String.valueOf(enable))) {
			return type + ',' + id + ",1";
		}

		return type + ',' + id + ',' + enable;
	}

	/**
	 * Returns at most one entry: the schema registered under full name type/number for this
	 * object. For example, type "isc_data_copy_trigger" with number "T01" looks up
	 * "isc_data_copy_trigger/T01". The list is empty when nothing matches, and it is a mutable
	 * ArrayList that callers append to.
	 */
	public static List<String> getEvcMeta(String type, long id) {
		List<String> result = new ArrayList<>(1);

		QFilter filter = new QFilter("id", "=", id);
		DynamicObject obj = QueryServiceHelper.queryOne(type, "number", new QFilter[] { filter });

		String full_name = type + '/' + obj.getString("number");
		QFilter qFilter = new QFilter("full_name", "=", full_name);
		DynamicObject hubMeta = QueryServiceHelper.queryOne("isc_metadata_schema", "id", new QFilter[] { qFilter });
		if (hubMeta != null) {
			// Metadata schemas are always reported as enabled.
			result.add(combination("isc_metadata_schema", hubMeta.getLong("id"), 1));
		}

		return result;
	}

	/**
	 * 增加引用此资源的服务ID集合
	 * 
	 * @param upList
	 */
	public static void addFlowIDList(List<String> upList, String type, long id) {

		// The caller's entity type is the reference category, so one table serves every resource
		// kind.
		String sql = "SELECT fid FROM t_isc_service_flow_res WHERE fcategory = ? AND fresouce = ?";
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(type, id),
					Arrays.asList(Types.VARCHAR, Types.BIGINT));
			try {

				DataRow data = reader.read();
				while (data != null) {

					// Each referencing row costs one more query for the flow's enable flag, so n
					// references mean n+1 queries.
					long fid = D.l(data.get("fid"));

					QFilter qFilter = new QFilter("id", "=", fid);
					DynamicObject objEnable = QueryServiceHelper.queryOne("isc_service_flow", "enable",
							new QFilter[] { qFilter });
					upList.add(combination("isc_service_flow", fid, formatEnable(objEnable)));

					data = reader.read();
				}

			} finally {
				// The nested finally blocks close the reader before the connection, even when
				// reading fails.
				DbUtil.close(reader);
			}

		} finally {
			DbUtil.close(cn, true);
		}

	}

	/**
	 * 增加引用此资源的API脚本服务ID集合
	 * 
	 * @param upList
	 */
	public static void addScriptApiIDList(List<String> upList, String type, long id) {

		// Same pattern as addFlowIDList, but it reads the API-script reference table and tags
		// results as isc_apic_script.
		String sql = "SELECT fid FROM t_iscb_apic_script_res WHERE fcategory = ? AND fresouce = ?";
		Connection cn = TX.getConnection("ISCB", false, new String[0]);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(type, id),
					Arrays.asList(Types.VARCHAR, Types.BIGINT));
			try {

				DataRow data = reader.read();
				while (data != null) {

					long fid = D.l(data.get("fid"));

					QFilter qFilter = new QFilter("id", "=", fid);
					DynamicObject objEnable = QueryServiceHelper.queryOne("isc_apic_script", "enable",
							new QFilter[] { qFilter });
					upList.add(combination("isc_apic_script", fid, formatEnable(objEnable)));

					data = reader.read();
				}

			} finally {
				DbUtil.close(reader);
			}

		} finally {
			DbUtil.close(cn, true);
		}

	}

	/**
	 * 获取连接源的连接状态
	 * 
	 * @param sourceId
	 * @return
	 */
	public static Object getLinkState(long sourceId) {

		QFilter filter = new QFilter("id", "=", sourceId);
		DynamicObject source = QueryServiceHelper.queryOne("isc_data_source", "dblink", new QFilter[] { filter });

		// The data source row gives only the link id; the state is read from the link record.
		QFilter qFilter = new QFilter("id", "=", source.getLong("dblink"));
		DynamicObject dataBaseLink = QueryServiceHelper.queryOne("isc_database_link", "id,state",
				new QFilter[] { qFilter });

		// A missing link counts as disconnected. State "F" also gives 0, and any other state, null
		// included, gives 1.
		if (dataBaseLink == null) {
			return 0;
		}

		return "F".equals(dataBaseLink.getString("state")) ? 0 : 1;
	}

	/**
	 * Returns 0 when the enable value's string form is empty, otherwise the raw value, which
	 * combination then normalises if it is true/false text.
	 */
	public static Object formatEnable(DynamicObject obj) {
		return StringUtil.isEmpty(D.s(obj.get("enable"))) ? 0 : obj.get("enable");
	}

}
