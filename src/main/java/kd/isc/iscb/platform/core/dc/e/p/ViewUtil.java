/*
 * Turns an integration object's view SQL into metadata the platform uses. getSQL picks and trims
 * the SQL. getViewInfo builds a VIEW descriptor whose properties come from the connection.
 * getSchema builds a Schema from the stored property entries that reads from the SQL as a derived
 * table aliased ISC_VIEW. Both getViewInfo and getSchema go through getSQL, so both fail the same
 * way when no SQL is set.
 */
package kd.isc.iscb.platform.core.dc.e.p;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.GeneralSchema;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class ViewUtil {

	private static final String FULL_NAME = "full_name";

	public static Map<String, Object> getViewInfo(ConnectionWrapper cn, DynamicObject meta) {
		String sql = getSQL(meta);
		Map<String, Object> view_info = new HashMap<String, Object>();
		view_info.put(FULL_NAME, meta.get(FULL_NAME));
		// The name comes from a hash of the final SQL, so two objects with identical view SQL get
		// the same view name.
		view_info.put("name", "V_" + Hash.mur32(sql));
		view_info.put("type", "VIEW");
		Object title = meta.getString("name");
		if (title == null) {
			title = meta.get(FULL_NAME);
		}
		view_info.put("title", title);
		view_info.put("table_name", null);
		List<Map<String, Object>> properties = cn.getProperties(sql);
		view_info.put("properties", properties);
		return view_info;
	}

	/**
	 * Names are matched case-sensitively, so a column reported as ID or FID is not flagged, and
	 * every matching column is flagged.
	 */
	private static void checkPrimaryKey(List<Map<String, Object>> properties) {
		for (Map<String, Object> field : properties) {
			Object name = field.get("name");
			if ("id".equals(name) || "fid".equals(name) || "_id".equals(name)) {
				field.put("is_primary_key", Boolean.TRUE);
			}
		}
	}

	public static List<Map<String, Object>> getProperties(Connection cn, String topSql) {
		List<Map<String, Object>> properties;
		java.sql.Statement smt = null;
		java.sql.ResultSet rs = null;
		try {
			smt = cn.createStatement();
			rs = smt.executeQuery(topSql);
			GeneralSchema schema = new GeneralSchema(rs.getMetaData());
			properties = AbstractConnectionFactory.getProperties(schema);
		} catch (SQLException e) {
			throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
		} finally {
			// The statement and result set are closed before the primary-key pass, which needs
			// only the property maps already built.
			DbUtil.close(smt, rs);
		}
		checkPrimaryKey(properties);
		return properties;
	}

	public static String getSQL(DynamicObject meta) {
		String sql = D.s(meta.get("view_sql_tag"));
		// view_sql_tag takes precedence, and view_sql is read only when it yields null.
		if (sql == null) {
			sql = D.s(meta.get("view_sql"));
		}
		if (sql == null) {
			throw new IscBizException(String.format(ResManager.loadKDString("集成对象（%s）没有设置视图SQL。",
					"ViewUtil_2", "isc-iscb-platform-core"), meta.get(FULL_NAME)));
		}
		// Only one trailing semicolon is dropped, e.g. "select 1;" becomes "select 1". getSchema
		// later wraps the SQL in parentheses as a subquery.
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}
		return sql;
	}

	public static Schema getSchema(DynamicObject meta, ConnectionWrapper cn) {
		List<Column> fields = new ArrayList<Column>();
		String pk = null;
		for (DynamicObject entry : meta.getDynamicObjectCollection("prop_entryentity")) {
			String name = D.s(entry.get("prop_name"));
			if (D.x(entry.get("is_primary_key"))) {
				// A second flagged entry sets pk to an empty string instead of a column name, so
				// several keys are not reported as one key.
				pk = pk == null ? name : "";
			}
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("COLUMN_NAME", name);
			data.put("IS_NULLABLE", !D.x(entry.get("required")));
			String data_type = D.s(entry.get("data_type"));
			// Keeps only the type name, e.g. varchar(50) becomes varchar; a '(' at position 0 is
			// left in place.
			int index = data_type.indexOf('(');
			if (index > 0) {
				data_type = data_type.substring(0, index);
			}
			data.put("DATA_TYPE", DataTypeUtil.getSqlType(data_type));
			data.put("COLUMN_SIZE", -1);
			data.put("DECIMAL_DIGITS", -1);
			data.put("TYPE_NAME", data_type);
			fields.add(new Column(data, fields.size(), cn.getQuot()));
		}
		String sql = getSQL(meta);
		return new GeneralSchema(fields, pk, " (" + sql + ") ISC_VIEW ");
	}

}
