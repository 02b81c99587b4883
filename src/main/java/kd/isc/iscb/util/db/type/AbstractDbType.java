/*
 * Shared base for the SQL dialects below. It quotes table and column names with the dialect's
 * quote character. It maps a column's java.sql.Types code, size and scale to a column type string
 * through small hook methods that subclasses override. It also turns autocommit off and back on
 * around large reads. Subclasses must supply getQuotChar and the text, boolean and binary hooks.
 */
package kd.isc.iscb.util.db.type;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;

/**
 * 各数据库方言的公共部分：按引号字符引用名称，按 java.sql.Types 生成列类型，关闭自动提交以分批读取。
 */
public abstract class AbstractDbType implements DbType {

	@Override
	public String qualifyTableName(String tableName) {
		return quote(tableName);
	}

	@Override
	public String qualifyColumnName(String columnName) {
		return quote(columnName);
	}

	/**
	 * A blank quote character disables quoting, and a name already containing the quote character
	 * is returned as given so it is not quoted twice. Only the first dot splits a prefix from the
	 * rest: with '"', s.t becomes "s"."t", but a.b.c becomes "a"."b.c". A leading dot at index 0
	 * is not split, and '[' is closed with ']'.
	 */
	protected String quote(String name) {
		char q = getQuotChar();
		if (q == ' ' || name.indexOf(q) >= 0) {
			return name;
		}
		char end = q == '[' ? ']' : q;
		int i = name.indexOf('.');
		if (i > 0) {
			return q + name.substring(0, i) + end + '.' + q + name.substring(i + 1) + end;
		}
		return q + name + end;
	}

	@Override
	public String getDataType(Column c) {
		int size = c.getSize();
		int scale = c.getScale();
		// Character types keep their length only when it is positive and within maxVarcharLength;
		// otherwise they fall back to the text type. With the 4000 default, VARCHAR of size 5000
		// or size 0 becomes textType(). Any type code not listed also becomes text.
		switch (c.getSqlType()) {
		case Types.CHAR:
		case Types.NCHAR:
			return size > 0 && size <= maxVarcharLength() ? charType() + "(" + size + ")" : textType();
		case Types.VARCHAR:
		case Types.NVARCHAR:
			return size > 0 && size <= maxVarcharLength() ? varcharType() + "(" + size + ")" : textType();
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
		case Types.SQLXML:
			return textType();
		case Types.BIGINT:
			return bigintType();
		case Types.INTEGER:
			return intType();
		case Types.SMALLINT:
		case Types.TINYINT:
			return smallintType();
		case Types.DECIMAL:
		case Types.NUMERIC:
			return decimalType(size, scale);
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return doubleType();
		case Types.BIT:
		case Types.BOOLEAN:
			return booleanType();
		case Types.DATE:
			return dateType();
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return timeType();
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return timestampType();
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
			return binaryType();
		default:
			return textType();
		}
	}

	protected int maxVarcharLength() {
		return 4000;
	}

	protected String charType() {
		return "CHAR";
	}

	protected String varcharType() {
		return "VARCHAR";
	}

	protected abstract String textType();

	protected String bigintType() {
		return "BIGINT";
	}

	protected String intType() {
		return "INTEGER";
	}

	protected String smallintType() {
		return "SMALLINT";
	}

	/**
	 * Precision outside 1..38, including an unknown 0, falls back to DECIMAL(38,10). A negative
	 * scale is clamped, so (10,-2) gives DECIMAL(10,0).
	 */
	protected String decimalType(int precision, int scale) {
		if (precision <= 0 || precision > 38) {
			return "DECIMAL(38,10)";
		}
		return "DECIMAL(" + precision + "," + Math.max(scale, 0) + ")";
	}

	protected String doubleType() {
		return "DOUBLE PRECISION";
	}

	protected abstract String booleanType();

	protected String dateType() {
		return "DATE";
	}

	protected String timeType() {
		return "TIME";
	}

	protected String timestampType() {
		return "TIMESTAMP";
	}

	protected abstract String binaryType();

	@Override
	public void setBigQuery(Connection src) throws SQLException {
		if (src.getAutoCommit()) {
			src.setAutoCommit(false);
		}
	}

	@Override
	public void unsetBigQuery(Connection src) throws SQLException {
		if (!src.getAutoCommit()) {
			src.rollback();
			src.setAutoCommit(true);
		}
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		return "SELECT 1 FROM " + table.getQuotedName() + " LIMIT 1";
	}
}
