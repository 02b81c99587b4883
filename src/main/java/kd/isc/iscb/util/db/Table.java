/*
 * Table schema loaded from JDBC metadata or from supplied field maps. Meta gathers the fields,
 * primary key names, remark and the name from GetTable.getRealTableName. The private constructor
 * turns each field map into a Column and flags the primary key columns. getQuotedName rebuilds the
 * SQL reference from the real name through quote, keeping any owner prefix and link suffix.
 */
package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 数据库表：列定义和主键从 JDBC 元数据读取。表名可带模式前缀（schema.table）或 Oracle 数据库链接后缀（table@link）。
 */
public class Table extends Schema {

	private final String name;
	private final String realName;
	private final char quot;
	private final List<String> primaryKeys;
	private final String remark;

	public Table(Connection cn, String tableName, char quot) {
		this(tableName, quot, Meta.read(cn, tableName));
	}

	public Table(String tableName, char quot, List<Map<String, Object>> fields, List<String> primaryKeys) {
		// Supplied fields carry no remark, and with no real name the given table name is used for
		// quoting.
		this(tableName, quot, new Meta(fields, primaryKeys, null, null));
	}

	private Table(String tableName, char quot, Meta meta) {
		super(toColumns(tableName, quot, meta));
		this.name = tableName;
		this.realName = meta.realName == null ? tableName : meta.realName;
		this.quot = quot;
		this.primaryKeys = new ArrayList<String>(meta.primaryKeys.size());
		// Key names that match no column are dropped. A match stores the column's own spelling, so
		// key "id" on column ID is stored as "ID"; this keeps getPrimaryKeys and getPrimaryKeyName
		// consistent with the columns.
		for (String pk : meta.primaryKeys) {
			Column c = findField(pk);
			if (c != null) {
				c.setPrimaryKey(true);
				this.primaryKeys.add(c.getName());
			}
		}
		this.remark = meta.remark;
	}

	private static List<Column> toColumns(String tableName, char quot, Meta meta) {
		// No fields means the table is missing or inaccessible, so construction fails with
		// IscBizException.
		if (meta.fields.isEmpty()) {
			throw new IscBizException(String.format(
					ResManager.loadKDString("表（%s）不存在或没有字段。", "Table_0", "isc-iscb-util"), tableName));
		}
		List<Column> columns = new ArrayList<Column>(meta.fields.size());
		for (Map<String, Object> field : meta.fields) {
			// Each column's position is the current list size, so positions start at 0.
			columns.add(new Column(field, columns.size(), quot));
		}
		return columns;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getRemark() {
		return remark;
	}

	/**
	 * 主键列（联合主键时按主键中的顺序），无主键时为空列表
	 */
	public List<Column> getPrimaryKeys() {
		List<Column> list = new ArrayList<Column>(primaryKeys.size());
		for (String pk : primaryKeys) {
			list.add(getField(pk));
		}
		return list;
	}

	@Override
	public String getPrimaryKeyName() {
		// Two or more key columns give null, the same as having no key.
		return primaryKeys.size() == 1 ? primaryKeys.get(0) : null;
	}

	/**
	 * SQL 中的表名：按数据库中的实际大小写加引号
	 */
	@Override
	public String getQuotedName() {
		return quote(realName, quot);
	}

	static String quote(String name, char quot) {
		if (quot == ' ' || quot == 0) {
			return name;
		}
		// Example: quote("s.t@lnk", '"') gives "s"."t"@lnk, '[' gives [s].[t]@lnk, and ' ' or 0
		// returns the name unchanged. Only the first '.' splits, so a.b.c becomes "a"."b.c".
		char end = quot == '[' ? ']' : quot;
		String link = "";
		int i = name.indexOf('@');
		if (i > 0) {
			link = name.substring(i);
			name = name.substring(0, i);
		}
		StringBuilder sb = new StringBuilder(name.length() + 8);
		int j = name.indexOf('.');
		if (j > 0) {
			sb.append(quot).append(name, 0, j).append(end).append('.');
			name = name.substring(j + 1);
		}
		sb.append(quot).append(name).append(end).append(link);
		return sb.toString();
	}

	/**
	 * 当前连接默认的模式名（Oracle/达梦为用户名，PostgreSQL 为当前模式，MySQL 返回 null）
	 */
	public static String getSchema(DatabaseMetaData meta) throws SQLException {
		// The product name is lowercased and matched by substring; MySQL and MariaDB return null
		// so the schema argument is not used for them.
		String product = meta.getDatabaseProductName().toLowerCase();
		if (product.contains("mysql") || product.contains("mariadb")) {
			return null;
		}
		String schema = null;
		try {
			// Connection.getSchema arrived in JDBC 4.1; older drivers throw AbstractMethodError,
			// and the fallbacks below are used.
			schema = meta.getConnection().getSchema();
		} catch (AbstractMethodError | SQLException e) {
			// 旧驱动不支持 getSchema
		}
		if (schema != null && !schema.isEmpty()) {
			return schema;
		}
		if (product.contains("oracle") || product.contains("dm")) {
			String user = meta.getUserName();
			return user == null ? null : user.toUpperCase();
		}
		if (product.contains("postgre")) {
			return "public";
		}
		if (product.contains("microsoft")) {
			return "dbo";
		}
		return null;
	}

	private static final class Meta {
		final List<Map<String, Object>> fields;
		final List<String> primaryKeys;
		final String remark;
		final String realName;

		Meta(List<Map<String, Object>> fields, List<String> primaryKeys, String remark, String realName) {
			this.fields = fields;
			// A null key list becomes empty, so the Table constructor can iterate it without a
			// check.
			this.primaryKeys = primaryKeys == null ? new ArrayList<String>(0) : primaryKeys;
			this.remark = remark;
			this.realName = realName;
		}

		static Meta read(Connection cn, String fullName) {
			try {
				DatabaseMetaData meta = cn.getMetaData();
				String catalog = cn.getCatalog();
				String schema = getSchema(meta);
				String tableName = fullName;
				String link = "";
				String prefix = "";
				// Splits "owner.table@link": "hr.emp@remote" gives link "@remote", owner "hr" and
				// table "emp".
				int i = tableName.indexOf('@');
				if (i > 0) {
					link = tableName.substring(i);
					tableName = tableName.substring(0, i);
				}
				int j = tableName.indexOf('.');
				if (j > 0) {
					String owner = tableName.substring(0, j);
					prefix = owner + ".";
					// When there is no schema but there is a catalog, the owner is taken as the
					// catalog; otherwise it replaces the schema.
					if (schema == null && catalog != null) {
						catalog = owner;
					} else {
						schema = owner;
					}
					tableName = tableName.substring(j + 1);
				}
				String realName = GetTable.getRealTableName(meta, tableName, catalog, schema);
				List<Map<String, Object>> fields = GetTable.getTableFields(meta, realName, catalog, schema);
				List<String> pks = GetTable.getPrimaryKeyFields(meta, realName, catalog, schema);
				// The real name is stored with the original prefix and link, so quote later splits
				// it back into the same parts.
				return new Meta(fields, pks, readRemark(meta, realName, catalog, schema), prefix + realName + link);
			} catch (SQLException e) {
				throw DatabaseError.META_QUERY_FAILURE.wrap(e);
			}
		}

		private static String readRemark(DatabaseMetaData meta, String tableName, String catalog, String schema)
				throws SQLException {
			// Takes the REMARKS of the first matching row, or null when none matches; the result
			// set is closed either way.
			ResultSet rs = meta.getTables(catalog, schema, tableName, null);
			try {
				return rs.next() ? rs.getString("REMARKS") : null;
			} finally {
				DbUtil.close(rs);
			}
		}
	}
}
