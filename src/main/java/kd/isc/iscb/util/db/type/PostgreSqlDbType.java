/*
 * PostgreSQL dialect with double-quote quoting and TEXT, BYTEA and BOOLEAN types. It inherits the
 * autocommit toggle because the driver reads with a cursor and a fetch size only when autocommit
 * is off.
 */
package kd.isc.iscb.util.db.type;

/**
 * PostgreSQL：双引号引用名称；只有关闭自动提交时 fetchSize 才会按游标分批读取。
 */
public class PostgreSqlDbType extends AbstractDbType {

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	protected int maxVarcharLength() {
		return 10485760;
	}

	@Override
	protected String textType() {
		return "TEXT";
	}

	@Override
	protected String decimalType(int precision, int scale) {
		// Precision up to 1000 is kept; a larger or unknown (0) precision gives unconstrained
		// NUMERIC.
		if (precision <= 0 || precision > 1000) {
			return "NUMERIC";
		}
		return "NUMERIC(" + precision + "," + Math.max(scale, 0) + ")";
	}

	@Override
	protected String booleanType() {
		return "BOOLEAN";
	}

	@Override
	protected String binaryType() {
		return "BYTEA";
	}
}
